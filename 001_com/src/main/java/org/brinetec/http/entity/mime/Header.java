/*
 * Holds the header fields of a MIME part in two linked structures: a list that keeps insertion
 * order, and a map from the lower-cased name to that name's fields, so lookups ignore case.
 * addField, removeFields and setField update both, and the map's lists keep the same instances as
 * the main list. Getters return copies, and the iterator can't modify the fields.
 */
package org.brinetec.http.entity.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.http.entity.mime.MinimalField;

public class Header implements Iterable {

    private final List fields;
    private final Map fieldMap;

    public Header() {
        super();
        this.fields = new LinkedList();
        this.fieldMap = new HashMap();
    }

    public void addField(final MinimalField field) {
        if (field == null) {
            return;
        }
        // Locale.US keeps the lower-casing of keys independent of the device's default locale, so
        // names with letters such as "I" map to the same key everywhere.
        String key = field.getName().toLowerCase(Locale.US);
        List list = (List) this.fieldMap.get(key);
        if (list == null) {
            list = new LinkedList();
            this.fieldMap.put(key, list);
        }
        list.add(field);
        this.fields.add(field);
    }

    public List getFields() {
        return new ArrayList(this.fields);
    }

    public MinimalField getField(final String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.US);
        List list = (List) this.fieldMap.get(key);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Gives the earliest added field of that name.
        return (MinimalField) list.get(0);
    }

    public List getFields(final String name) {
        if (name == null) {
            // A null name yields null, while an unknown name yields an empty list.
            return null;
        }
        String key = name.toLowerCase(Locale.US);
        List list = (List) this.fieldMap.get(key);
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList(list);
    }

    public int removeFields(final String name) {
        if (name == null) {
            return 0;
        }
        String key = name.toLowerCase(Locale.US);
        List removed = (List) this.fieldMap.remove(key);
        if (removed == null || removed.isEmpty()) {
            return 0;
        }
        // Removes by equality with the same instances held in the map list, so the main list drops
        // exactly those fields.
        this.fields.removeAll(removed);
        return removed.size();
    }

    public void setField(final MinimalField field) {
        if (field == null) {
            return;
        }
        String key = field.getName().toLowerCase(Locale.US);
        List list = (List) this.fieldMap.get(key);
        if (list == null || list.isEmpty()) {
            addField(field);
        } else {
            list.clear();
            list.add(field);
            // Replaces every field of that name with the one given, placed where the first one
            // stood. For example, fields [Content-Type, X, content-type] become [new Content-Type,
            // X]. index counts removed elements too, but the first match comes before any removal,
            // so its index is still valid in the shortened list.
            int firstOccurrence = -1;
            int index = 0;
            Iterator it = this.fields.iterator();
            while (it.hasNext()) {
                MinimalField f = (MinimalField) it.next();
                if (f.getName().equalsIgnoreCase(field.getName())) {
                    it.remove();
                    if (firstOccurrence == -1) {
                        firstOccurrence = index;
                    }
                }
                index++;
            }
            this.fields.add(firstOccurrence, field);
        }
    }

    public Iterator iterator() {
        return Collections.unmodifiableList(this.fields).iterator();
    }

    public String toString() {
        return this.fields.toString();
    }

}

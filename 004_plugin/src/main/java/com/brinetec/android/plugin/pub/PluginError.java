/*
 * Maps each plugin error code to a string resource key and resolves the readable message when it
 * is asked for, so the message follows the resources available at call time. Every constant's code
 * equals its constant name. Thirty numbered error codes are grouped by operation (init, order pay,
 * order query, SMS, params, encrypt), and one more code, W101, covers the user exit case.
 */
package com.brinetec.android.plugin.pub;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.util.ResourceUtils;

/**
 * 错误枚举
 */
public enum PluginError {
	
	PEK0001("PEK0001","brinetec_error_init1"),
	PEK0002("PEK0002","brinetec_error_init2"),
	PEK0003("PEK0003","brinetec_error_init3"),
	PEK0004("PEK0004","brinetec_error_init4"),
	PEK0005("PEK0005","brinetec_error_init5"),
	PEK0006("PEK0006","brinetec_error_init6"),
	PEK0007("PEK0007","brinetec_error_init7"),
	PEK0008("PEK0008","brinetec_error_init8"),
	PEK0009("PEK0009","brinetec_error_init9"),
	
	PEK0010("PEK0010","brinetec_error_orderpay1"),
	PEK0011("PEK0011","brinetec_error_orderpay2"),
	PEK0012("PEK0012","brinetec_error_orderpay3"),
	
	PEK0013("PEK0013","brinetec_erroe_orderquery1"),
	PEK0014("PEK0014","brinetec_erroe_orderquery2"),
	PEK0015("PEK0015","brinetec_erroe_orderquery3"),
	PEK0016("PEK0016","brinetec_erroe_orderquery4"),
	PEK0017("PEK0017","brinetec_erroe_orderquery5"),
	
	PEK0018("PEK0018","brinetec_error_getsms1"),
	PEK0019("PEK0019","brinetec_error_getsms2"),
	PEK0020("PEK0020","brinetec_error_getsms3"),
	
	PEK0021("PEK0021","brinetec_error_params1"),
	PEK0022("PEK0022","brinetec_error_params2"),
	PEK0023("PEK0023","brinetec_error_params3"),
	PEK0024("PEK0024","brinetec_error_params4"),
	PEK0025("PEK0025","brinetec_error_params5"),
	PEK0026("PEK0026","brinetec_error_params6"),
	PEK0027("PEK0027","brinetec_error_params7"),
	PEK0028("PEK0028","brinetec_error_params8"),
	
	PEK0029("PEK0029","brinetec_error_encrypt1"),
	PEK0030("PEK0030","brinetec_error_encrypt2"),
	
	W101("W101","brinetec_tip_exitbyuser");

	private String code;

	private String resourceKey;

	private PluginError(String code,String resourceKey){
		this.code = code;
		this.resourceKey = resourceKey;
	}

	public String getCode(){
		return this.code;
	}

	public String getResourceKey(){
		return this.resourceKey;
	}

	/**
	 * The message is looked up at each call through AppContext's current context, so it needs that
	 * context to be set.
	 */
	public String getMessage(){
		return ResourceUtils.getString(AppContext.getContext(), this.resourceKey);
	}

	/**
	 * The result does not depend on which constant it is called on. It is 31 here: thirty PEK
	 * codes plus W101.
	 */
	public int getCount(){
		return values().length;
	}
}

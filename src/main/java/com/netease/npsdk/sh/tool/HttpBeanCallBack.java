/*
 * Generic callback that carries a parsed bean of type T to a success, failure or error hook.
 */
package com.netease.npsdk.sh.tool;

/**
 * Abstract but empty by default, so subclasses override only the callbacks they need.
 */
public abstract class HttpBeanCallBack <T>{
	public void onSuccess(T bean){
		
	};
	
	public void onFailure(T bean){
		
	};
	
	public void onError(T bean){
		
	};

}

/*
 * Outbound channel type that can also report the exception service owning it.
 */
package com.peldelia.esb.model.exception;

import com.peldelia.esb.model.outbound.IMutableOutbound;

public interface IExceptionChannel extends IMutableOutbound {

	/**
	 * 返回异常通道所属的异常服务
	 * 
	 * @return
	 */
	IExceptionService getExceptionService();

}

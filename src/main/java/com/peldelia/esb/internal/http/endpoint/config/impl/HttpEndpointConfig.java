/*
 * Loads the HTTP endpoint settings from an XML config document at a file path and keeps them
 * current. The settings are the connection timeout, send timeout, retry count and request and
 * reply encodings. Each load first compares the five raw strings with the stored ones. Only when
 * they differ are the numeric settings resolved, either as plain integers or through the inherited
 * variable lookup, and an invalid or non-positive result falls back to 30000 for the timeouts or 3
 * for retries. The constructor does the first load and doUpdate repeats it on refresh. onChange
 * re-resolves only the variable-backed numbers when the variable configuration changes, then
 * notifies listeners.
 */
package com.peldelia.esb.internal.http.endpoint.config.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.config.IUpdatableConfig;
import com.peldelia.esb.config.IVariableConfiguration;
import com.peldelia.esb.config.impl.AbstractSupportVarConfig;
import com.peldelia.esb.internal.http.endpoint.config.IHttpEndpointConfig;
import com.peldelia.tip.compile.destmodel.config.HttpEndpointConnetionsDocument;
import com.peldelia.tip.compile.tip.ConfigDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Endpoint config object.
 */
public class HttpEndpointConfig extends AbstractSupportVarConfig implements
		IHttpEndpointConfig {
	private ILogger logger = LoggerFactory.getInstance().getLogger(this.getClass());

	private int connectionTimeOut;		//连接超时
	private int sendTimeOut;			//发送超时
	private int retryTimes;				//重试次数
	
	private String replyEncoding;		//返回消息使用的字符集
	private String requestEncoding;		//请求消息使用的字符集
	
	/**
	 * Raw setting strings exactly as read from the document, kept so that a reload can tell
	 * whether the text itself changed; a numeric one may be a plain integer or a variable
	 * reference.
	 */
	private String connectionTimeOutConfig;
	private String sendTimeOutConfig;
	private String retryTimesConfig;
	private String requestEncodingConfig;
	private String replyEncodingConfig;
	
	/**
	 * Parent id recorded on first load; doUpdate rejects any reloaded file whose id or parent id
	 * no longer matches.
	 */
	private String parentId;
	/**
	 * Keys for the map built by readConfig; TIMEOUT carries the document's timeout value, which
	 * becomes the send timeout.
	 */
	private String CONNECTIONTIMEOUT = "connectiontimeout";
	private String REPLYENCODING = "replyencoding";
	private String REQUESTENCODING = "requestencoding";
	private String RETRYTIMES = "retrytimes";
	private String TIMEOUT = "timeout";

	
	/**
	 * True when the last resolution found at least one numeric setting written as a variable
	 * reference.
	 */
	private boolean refToVar = false;

	/**
	 * Loading happens during construction; if it fails, the error is logged and any field not yet
	 * resolved keeps its default of 0 or null.
	 */
	public HttpEndpointConfig(String uri) {
		this.uri = uri;
		this.init();
	}
   
	/**
	 * 加载
	 */
	private void init() {
		File file = new File(uri);
		ConfigDocument doc = null;
		try {
		
			doc = ConfigDocument.Factory.parse(file);
			
			ConfigDocument.Config con = doc.getConfig();
			HttpEndpointConnetionsDocument.HttpEndpointConnetions endpoint = con.getHttpEndpointConnetions();
			this.parentId = endpoint.getParentId();
			this.setId(endpoint.getId());
			this.setRequiredVarConfigId(endpoint.getRequiredVarConfigId());

			Map<String, String> config = this.readConfig(endpoint);
			// On first load the stored raw strings are still null, so the comparison fails and the
			// values get resolved.
			boolean configChanged = this.checkConfigChanged(config);
			if(configChanged){
				logger.info(new StringBuilder("Start to initialize the http endpoint config[").append(getId()).append("], some default value will be used.").toString());
				// The result is ignored here because the resolved values replace the initial 0 and
				// null fields anyway.
				this.checkValueChanged();
				logger.info(new StringBuilder("The http endpoint config[").append(getId()).append("]has intialized.").toString());
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("Error occured when update http server config[")
					.append(uri).append("].").toString(), e);
		}
	}

	@Override
	protected String getRootElementName() {
		return "httpEndpointConnetions";
	}

	/**
	 * Accepts the reloaded document only when both its id and its parent id equal those recorded
	 * on first load.
	 */
	private boolean valid(HttpEndpointConnetionsDocument.HttpEndpointConnetions endpoint){
		if (endpoint.getId().equals(getId()) && endpoint.getParentId().equals(parentId)) {
			return true;
		}
		return false;
	}
	
	private Map<String, String> readConfig(HttpEndpointConnetionsDocument.HttpEndpointConnetions endpoint){
		Map<String, String> ret = new HashMap<String, String>();
		ret.put(CONNECTIONTIMEOUT, endpoint.getConnectionTimeOut());
		ret.put(REPLYENCODING, endpoint.getReplyEncoding());
		ret.put(REQUESTENCODING, endpoint.getRequestEncoding());
		ret.put(RETRYTIMES, endpoint.getRetryTimes());
		ret.put(TIMEOUT, endpoint.getTimeout());
		
		return ret;
	}
	
	/**
	 * Any difference in the five raw strings replaces all five stored strings at once and returns
	 * true, so the next call compares against this document. For example, a stored "30000"
	 * replaced by "030000" counts as a change here.
	 */
	private boolean checkConfigChanged(Map<String, String> config){
		
		if(config.get(CONNECTIONTIMEOUT).equals(this.connectionTimeOutConfig)
				&& config.get(REPLYENCODING).equals(this.replyEncodingConfig)
				&& config.get(REQUESTENCODING).equals(this.requestEncodingConfig)
				&& config.get(RETRYTIMES).equals(this.retryTimesConfig)
				&& config.get(TIMEOUT).equals(this.sendTimeOutConfig)
		){
			return false;
		}else{
			this.connectionTimeOutConfig = config.get(CONNECTIONTIMEOUT);
			this.replyEncodingConfig = config.get(REPLYENCODING);
			this.requestEncodingConfig = config.get(REQUESTENCODING);
			this.retryTimesConfig = config.get(RETRYTIMES);
			this.sendTimeOutConfig = config.get(TIMEOUT);
			return true;
		}
	}
	
	private boolean checkValueChanged(){
		
		// Each numeric setting takes the same path. A variable reference gives the looked-up
		// integer, or the default if the lookup returns null; plain text is parsed, or gives the
		// default on any exception; a result of zero or below then becomes the default. For
		// example, "abc" throws on parsing and gives 30000, and "-5" parses but is still replaced
		// by 30000.
		int newConnectionTimeOut = -1; 		
		// Set when any of the three numeric settings is a variable reference; the encodings never
		// go through variable lookup.
		boolean isRefToVar = false;
        if(isVariableConfig(this.connectionTimeOutConfig)){
        	isRefToVar = true;
        	Integer temp = this.getIntVarValue(this.connectionTimeOutConfig);  
        	if(temp == null){
        		newConnectionTimeOut = 30000;
        		logger.info(new StringBuilder("Get variable[").append(this.connectionTimeOutConfig)
        				.append("] value failed, ").append("use the default value[").append(30000).append("].").toString());
        	}else{
        		newConnectionTimeOut = temp.intValue();
        	}
        }
        else{
        	try{
        		newConnectionTimeOut = Integer.valueOf(this.connectionTimeOutConfig);
        	}catch(Exception e){
        		logger.warn("Http endpoint connectionTimeOut is invalid!");
        		newConnectionTimeOut = 30000;
        	}
       }
       if (newConnectionTimeOut <= 0) {
			logger.info("connectionTimeOut is lower 0,use the default value[30000].");
			newConnectionTimeOut = 30000;
		}

	   int newRetryTimes = -1;
	   if(isVariableConfig(this.retryTimesConfig)){
	    	isRefToVar = true;
	    	Integer temp = this.getIntVarValue(this.retryTimesConfig);  
	    	if(temp == null){
	    		newRetryTimes = 3;
	    		logger.info(new StringBuilder("Get variable[").append(this.retryTimesConfig)
	    				.append("] value failed, ").append("use the default value[").append(3).append("].").toString());
	    	}else{
	    		newRetryTimes = temp.intValue();
	    	}
	   }
       else{
        	try{
        		newRetryTimes = Integer.valueOf(this.retryTimesConfig);
        	}catch(Exception e){
        		logger.warn("Http endpoint retryTimes is invalid!");
        		newRetryTimes = 3;
        	}
        }
    	if (newRetryTimes <= 0) {
				logger.info("retryTimes is lower 0,use the default value[3].");
				newRetryTimes = 3;
		}

		int newSendTimeOut = -1; 		
	    if(isVariableConfig(this.sendTimeOutConfig)){
	    	isRefToVar = true;
	    	Integer temp = this.getIntVarValue(this.sendTimeOutConfig);  
	    	if(temp == null){
	    		newSendTimeOut = 30000;
	    		logger.info(new StringBuilder("Get variable[").append(this.sendTimeOutConfig)
	    				.append("] value failed, ").append("use the default value[").append(30000).append("].").toString());
	    	}else{
	    		newSendTimeOut = temp.intValue();
	    	}
	    }
	    else{
	       	try{
	       		newSendTimeOut = Integer.valueOf(this.sendTimeOutConfig);
	       	}catch(Exception e){
	    		logger.warn("Http endpoint sendTimeOut is invalid!");
	    		newSendTimeOut = 30000;
	    	}
	    }
	   	if (newSendTimeOut <= 0) {
			logger.info("sendTimeOut is lower 0,use the default value[30000].");
			newSendTimeOut = 30000;
	   	}
	
	    // Encodings are used exactly as read, without parsing or defaults.
	    String newReplyEncoding =this.replyEncodingConfig;
        String newRequestEncoding = this.requestEncodingConfig;

	    // Stores whether any numeric setting referenced a variable, which onChange relies on
	    // through isVariableConfig.
	    this.handleRefToVar(isRefToVar);

     	// Fields are written only when a resolved value differs. Replacing "30000" with "030000"
     	// changes the raw string but resolves to the same 30000, so this returns false.
     	if(newConnectionTimeOut == this.connectionTimeOut
			&& newRetryTimes == this.retryTimes
			&& newSendTimeOut == this.sendTimeOut
	        && newReplyEncoding.equals(this.replyEncoding)
			&& newRequestEncoding.equals(this.requestEncoding)			
		){
			return false;
		}else{
			
			this.connectionTimeOut = newConnectionTimeOut ;
			this.retryTimes = newRetryTimes ;
			this.sendTimeOut = newSendTimeOut ;
	        this.replyEncoding = newReplyEncoding ;	
			this.requestEncoding = newRequestEncoding;
			
			return true;
		}
	}

	/**
	 *测试配置中是否存在变量
	 * @param newRefToVar
	 */
	private void handleRefToVar(boolean newRefToVar) {
		// Net effect is to make refToVar equal the new flag; when the two already match nothing is
		// written.
		if (this.refToVar && newRefToVar == false) {
			this.refToVar = newRefToVar;
		}else if(this.refToVar == false && newRefToVar){
			this.refToVar = newRefToVar;
		}
	}
	
	/**
	 * 刷新
	 */
	protected boolean doUpdate() {
		// Refresh passes three gates in order: the identity check, a raw-string change, then a
		// resolved-value change. It returns true only when all three pass, and returns false after
		// logging any parse or read exception.
		File file = new File(uri);
		try {
			
			ConfigDocument doc = ConfigDocument.Factory.parse(file);
			ConfigDocument.Config con = doc.getConfig();
			HttpEndpointConnetionsDocument.HttpEndpointConnetions conn = con.getHttpEndpointConnetions();
			
			boolean ok = this.valid(conn);	
			if (!ok) {
				logger.error("The thread pool config file is invalid, maybe it's id or parent id is changed.");
				return false;
			}
			
			Map<String, String> config = this.readConfig(conn);
			// The stored raw strings are updated here even when the next step finds no resolved
			// value changed.
			boolean configChanged = this.checkConfigChanged(config);
			if (!configChanged) {
				return false;
			}
			
			boolean valueChanged = this.checkValueChanged();
			if (!valueChanged) {
				return false;
			}
			
			this.validateValue();
			
			return true;			

		} catch (Exception e) {
			logger.error(new StringBuilder("Error occured when update thread pool config[")
					.append(uri).append("].").toString(), e);
			return false;
		}
	}
	
	private boolean validateValue(){
		return true;
	}

	public void onChange(IUpdatableConfig config) {
		// Accepts a variable configuration or null and installs it. It then re-resolves only the
		// numeric settings whose raw string is a variable reference; plain integer settings and
		// both encodings keep their values.
		if ((config instanceof IVariableConfiguration) || config == null) {
			this.setVariableConfig((IVariableConfiguration) config);
			boolean valueChanged = false;
			
			if(isVariableConfig(this.connectionTimeOutConfig)){
				int oldConnectionTimeOut = this.getConnectionTimeOut();
				Integer newConnectionTimeOut = this.getIntVarValue(this.connectionTimeOutConfig);
				if(newConnectionTimeOut != null && newConnectionTimeOut.intValue() != this.getConnectionTimeOut()){
					valueChanged = true;
					this.connectionTimeOut = newConnectionTimeOut.intValue();
				} else if(newConnectionTimeOut == null){
					valueChanged = true;									
					this.connectionTimeOut = 30000;
				}			
				// A looked-up value of zero or below is first assigned, counting as a change, and
				// then replaced here; a variable set to -1 ends as 30000.
				if(this.connectionTimeOut <= 0){
					logger.info("connectionTimeOut is lower 0,use the default value[30000].");
					this.connectionTimeOut = 30000;
				}
				
				if(valueChanged){
					logger.debug(new StringBuilder("http endpoint connectionTimeOut change form ").append(oldConnectionTimeOut).append(" to ").append(this.connectionTimeOut).toString());
				}
			}
			if(isVariableConfig(this.sendTimeOutConfig)){
				int oldSendTimeOut = this.getSendTimeOut();
				Integer newSendTimeOut = this.getIntVarValue(this.sendTimeOutConfig);
				if(newSendTimeOut != null && newSendTimeOut.intValue() != this.getSendTimeOut()){
					valueChanged = true;
					this.sendTimeOut = newSendTimeOut.intValue();
				} else if(newSendTimeOut == null){
					valueChanged = true;									
					 this.sendTimeOut = 30000;
				}
				if(this.sendTimeOut <= 0){
					logger.info("sendTimeOut is lower 0,use the default value[30000].");
					this.sendTimeOut = 30000;
				}
				
				if(valueChanged){
					logger.debug(new StringBuilder("http endpoint sendTimeOut change form ").append(oldSendTimeOut).append(" to ").append(this.sendTimeOut).toString());
				}	
			}
			
			if(isVariableConfig(this.retryTimesConfig)){
				int oldRetryTimes = this.getRetrytimes();
				Integer newRetryTimes = this.getIntVarValue(this.retryTimesConfig);
				if(newRetryTimes != null && newRetryTimes.intValue() != this.getRetrytimes()){
					valueChanged = true;
					 this.retryTimes = newRetryTimes.intValue();
				} else if(newRetryTimes == null){
					valueChanged = true;									
					 this.retryTimes = 3;
				}
				if(this.retryTimes <= 0){
					logger.info("retryTimes is lower 0,use the default value[3].");
					this.retryTimes = 3;
				}
				
				if(valueChanged){
					logger.debug(new StringBuilder("http endpoint retry times change form ").append(oldRetryTimes).append(" to ").append(this.retryTimes).toString());
				}	
			}
			
			// Listeners are notified once, after all three settings have been re-resolved, if any
			// of them changed.
			if(valueChanged){
				this.notifyListeners();
			}
		}
	}

	/**
	 * Getters return the last resolved values; before a successful load the numbers are 0 and the
	 * encodings null.
	 */
	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public String getReplyEncoding() {
		return replyEncoding;
	}

	public int getRetrytimes() {
		return retryTimes;
	}

	public String getRequestEncoding() {
		return requestEncoding;
	}
	
	public int getSendTimeOut() {
		return sendTimeOut;
	}

}

/*
 * Adds variable support to a configuration loaded from an XML file: it reads the id and required
 * variable config id from a named child of the document root, and resolves ${name} references
 * through an attached variable configuration. Until setVariableConfig is called, every value
 * getter returns null. A listener added to this config is called back at once with its current
 * state.
 */
package com.peldelia.esb.config.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.common.xml.XmlUtil;
import com.peldelia.esb.config.IConfigListener;
import com.peldelia.esb.config.ISupportVarConfig;
import com.peldelia.esb.config.IVariableConfiguration;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <p>
 * 描述：支持环境变量的配置实现
 * </p>.
 * 
 */
public abstract class AbstractSupportVarConfig extends AbstractConfiguration implements
        ISupportVarConfig {

  private ILogger logger = LoggerFactory.getInstance()
          .getLogger(AbstractSupportVarConfig.class);

  /**
   * Set only through setVariableConfig; null means no variable values can be resolved yet.
   */
  private IVariableConfiguration varConfig;

  protected String requiredVarConfigId;

  protected String parentId;

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * 
   * <p>描述： 初始化并获取元素
   * </p>
   * 
   * @return 根配置的XML元素
   * @throws Exception error
   * 
   */
  protected Element initAndGetRootElement() throws Exception {

    Element node = getRootElement();

    // ATTR_PARENT_ID holds the same string as ATTR_REQUIRED_VAR_CONFIG_ID, so the parent id read
    // below always equals the required id.
    String id = XmlUtil.getAttribute(node, ATTR_ID);
    String requireVarConfigId = XmlUtil.getAttribute(node, ATTR_REQUIRED_VAR_CONFIG_ID);
    String parentId = XmlUtil.getAttribute(node, ATTR_REQUIRED_VAR_CONFIG_ID);
    setId(id);
    setRequiredVarConfigId(requireVarConfigId);
    setParentId(parentId);

    return node;
  }

  /**
   * <p>
   * 描述：获取config对应的ROOT XML元素
   * </p>
   * 
   * @return XML元素
   * @throws Exception error
   */
  protected Element getRootElement() throws Exception {
    // Needs setUri to have been called first; a relative path resolves against the process working
    // directory, as java.io.File does.
    File file = new File(uri);

    try {
      Document document = XmlUtil.toDoc(file, null);

      Element rootElement = document.getDocumentElement();

      Element node = XmlUtil.findSubElement(rootElement, getRootElementName());

      return node;
    } catch (Exception e) {
      // Failures are logged with the uri and rethrown unchanged, so callers still see the original
      // exception.
      logger.error("Error occured when load support var config, uri [" + uri + "].", e);
      throw e;
    }

  }

  /**
   * 
   * <p>描述： 获取根元素的名字
   * </p>
   * @return 根元素名字
   * 
   */
  protected abstract String getRootElementName();

  /**
   * Same test as VarConfigUtil.isVarConfig: non-empty and starting with "${" after trimming.
   */
  public boolean isVariableConfig(String config) {
    if (Util.isNotNullOrEmpty(config) && config.trim().startsWith(ISupportVarConfig.VAR_START)) {
      return true;
    }
    return false;
  }

  /**
   * Precondition: config is non-null and at least as long as "${}"; e.g. "${a.b}" gives "a.b".
   * Shorter input throws StringIndexOutOfBoundsException.
   */
  private String getVarFullName(String config) {
    String trimmed = config.trim();
    return trimmed.substring(VAR_START.length(), trimmed.length() - VAR_END.length());
  }

  public Integer getIntVarValue(String config) {
    // The name is stripped before the null check, so a malformed reference throws even when no
    // variable configuration is attached.
    String varFullName = getVarFullName(config);

    if (varConfig == null) {
      logger.debug("The variable configuration is null, may be "
              + "this config has not registered as a listener.");
      return null;
    }
    return varConfig.getIntVarValue(varFullName);
  }

  public Boolean getBoolVarValue(String config) {
    String varFullName = getVarFullName(config);
    if (varConfig == null) {
      logger.debug("The variable configuration is null, may be "
              + "this config has not registered as a listener.");
      return null;
    }
    return varConfig.getBoolVarValue(varFullName);
  }

  public String getStrVarValue(String config) {
    String varFullName = getVarFullName(config);

    if (varConfig == null) {
      logger.debug("The variable configuration is null, may be "
              + "this config has not registered as a listener.");
      return null;
    }
    return varConfig.getStrVarValue(varFullName);
  }

  public Object getVariableValue(String config) {
    String varFullName = getVarFullName(config);

    if (varConfig == null) {
      logger.debug("The variable configuration is null, may be "
              + "this config has not registered as a listener.");
      return null;
    }
    return varConfig.getVariableValue(varFullName);
  }

  /**
   * The listener is already in the list when this runs, so it sees the current state at once
   * rather than waiting for the next successful update.
   */
  @Override
  protected void listenerAdded(IConfigListener listener) {
    // 注册事件发生后必须有事件触发,强制调用监听器，将对应IVariableConfig赋值
    listener.onChange(this);
  }

  @Override
  public void setVariableConfig(IVariableConfiguration varConfig) {
    this.varConfig = varConfig;
  }

  @Override
  public String getRequiredVarConfigId() {
    return requiredVarConfigId;
  }

  @Override
  public void setRequiredVarConfigId(String requiredVarConfigId) {
    this.requiredVarConfigId = requiredVarConfigId;
  }

}

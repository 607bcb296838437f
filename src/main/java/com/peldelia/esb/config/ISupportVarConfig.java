package com.peldelia.esb.config;

/**
 * 
 * <p>
 * 可以使用全局环境变量功能的配置接口
 * </p>.
 */
public interface ISupportVarConfig extends IUpdatableConfig, IConfigListener {

    public static final String ATTR_ID = "id";

    public static final String ATTR_REQUIRED_VAR_CONFIG_ID = "requiredVarConfigId";

    /**
     * Holds the same attribute name as ATTR_REQUIRED_VAR_CONFIG_ID, so the parent id and the
     * required id are read from one XML attribute.
     */
    public static final String ATTR_PARENT_ID = "requiredVarConfigId";

    public static final String ATTR_ENABLE = "enable";

    /**
     * A value counts as a variable reference when its trimmed text starts with this marker; the
     * name between the markers is what gets looked up.
     */
    public static final String VAR_START = "${";

    public static final String VAR_END = "}";

    public String getRequiredVarConfigId();

    public void setRequiredVarConfigId(String requiredVarConfigId);

    public boolean isVariableConfig(String config);

    /**
     * 
     * <p>
     * 描述：设置对应的变量配置
     * </p>.
     *
     * @param config
     */
    public void setVariableConfig(IVariableConfiguration config);

    /**
     * 
     * <p>
     * 获取对应的变量配置文件的值
     * </p>.
     *
     * @param config
     * @return 对象值
     */
    Object getVariableValue(String config);

    /**
     * 
     * <p>
     * 获取对应的变量配置文件的Int类型值
     * </p>.
     *
     * @param config
     * @return Int值
     */
    Integer getIntVarValue(String config);

    /**
     * 
     * <p>
     * 获取对应的变量配置文件的Boolean类型值
     * </p>.
     *
     * @param config
     * @return Boolean值
     */
    Boolean getBoolVarValue(String config);

    /**
     * 
     * <p>
     * 获取对应的变量配置文件的String类型值
     * </p>.
     *
     * @param config
     * @return String值
     */
    String getStrVarValue(String config);

}

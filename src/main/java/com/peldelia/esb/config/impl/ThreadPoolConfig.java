/*
 * Holds the settings for one thread pool (core and maximum size, queue capacity, keep-alive
 * seconds, rejection policy and an enable flag), read from an XML root element whose values may be
 * literals or variable references. Loading runs in two stages. readConfig pulls the raw strings,
 * and checkConfigChanged keeps them and reports whether any differ from the last read. Only then
 * does checkValueChanged turn them into checked values, falling back to defaults for unresolved,
 * unparsable or out-of-range entries. The constructor runs this once, and doUpdate repeats it
 * after checking that the id and parent id still match. onChange re-resolves values when a
 * variable configuration changes, applies a license limit on pool size and notifies listeners when
 * something differed.
 */
package com.peldelia.esb.config.impl;

import com.peldelia.esb.common.ImprimaturConcurrencyNumberValidator;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.common.xml.XmlUtil;
import com.peldelia.esb.config.IThreadPoolConfig;
import com.peldelia.esb.config.IUpdatableConfig;
import com.peldelia.esb.config.IVariableConfiguration;
import com.peldelia.ext.common.l7e.ImprimaturMgr;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.w3c.dom.Element;

public class ThreadPoolConfig extends AbstractSupportVarConfig implements
		IThreadPoolConfig {

	/**
	 * Field initializers run in declaration order, so this value seeds enable below and a pool
	 * starts disabled until the enable attribute says otherwise.
	 */
	private boolean default_enable = false;

	private String rejectionPolicy = DEFAULT_REJECTION_POLICY;

	private int maxSize = DEFAULT_MAX_SIZE;

	private int queueCapacity = DEFAULT_QUEUE_CAPACITY;

	private int keepAliveSeconds = DEFAULT_KEEP_ALIVE;

	private int coreSize = DEFAULT_MIN_SIZE;

	private boolean enable = default_enable;

	/**
	 * Whether at least one setting was last resolved through a variable reference; rewritten by
	 * handleRefToVar after each full parse while enabled.
	 */
	private boolean refToVar = false;

	private String parentId;

	/**
	 * These strings hold the text as last read from XML, before variable resolution or parsing;
	 * checkConfigChanged compares fresh text against them so unchanged files are not parsed again.
	 */
	private String rejectionPolicyConfig;

	private String maxSizeConfig;

	private String queueCapacityConfig;

	private String keepAliveSecondsConfig;

	private String coreSizeConfig;

	private String enableConfig;

	private ILogger logger = LoggerFactory.getInstance().getLogger(
			ThreadPoolConfig.class);

	/**
	 * Field initializers, including the logger, run before this body, so init can log; any
	 * exception inside init is logged and swallowed, leaving the default values in place.
	 */
	public ThreadPoolConfig(String uri) {
		this.uri = uri;
		init();
	}

	@Override
	protected String getRootElementName() {
		return ELE_ROOT;
	}

	/**
	 * Unlike doUpdate, this first load does not check the id and parent id, and it ignores the
	 * result of checkValueChanged.
	 */
	private void init() {
		try {
			Element element = initAndGetRootElement();
			Map<String, String> config = readConfig(element);
			// On the first call every stored raw string is still null and String.equals(null) is
			// false, so this returns true and the values get parsed.
			boolean configChanged = checkConfigChanged(config);
			if (configChanged) {
				logger
						.debug("Start to initialize the thread pool config["
								+ getId() + "], some default value will be used.");
				checkValueChanged();
				logger.debug("The thread pool config[" + getId()
						+ "]has intialized.");
			}
		} catch (Exception e) {
			logger.error("Error occured when init thread pool config[" + uri
					+ "].", e);
		}

	}

	/**
	 * Returns false only when all six raw strings equal the stored ones; otherwise it replaces all
	 * six stored strings together, so the next call compares against this read. Each map value is
	 * dereferenced, so a null entry throws, and init and doUpdate catch and log that.
	 */
	private boolean checkConfigChanged(Map<String, String> config) {
		if (config.get(REJECTION_POLICY).equals(rejectionPolicyConfig)
				&& config.get(MAX_SIZE).equals(maxSizeConfig)
				&& config.get(CORE_SIZE).equals(coreSizeConfig)
				&& config.get(KEEP_ALIVE_SECONDS).equals(keepAliveSecondsConfig)
				&& config.get(QUEUE_CAPACITY).equals(queueCapacityConfig)
				&& config.get(ATTR_ENABLE).equals(enableConfig)) {
			return false;
		} else {
			rejectionPolicyConfig = config.get(REJECTION_POLICY);
			maxSizeConfig = config.get(MAX_SIZE);
			coreSizeConfig = config.get(CORE_SIZE);
			keepAliveSecondsConfig = config.get(KEEP_ALIVE_SECONDS);
			queueCapacityConfig = config.get(QUEUE_CAPACITY);
			enableConfig = config.get(ATTR_ENABLE);

			return true;
		}
	}

	/**
	 * The parsed values are only applied when they differ from the current ones. When enable is
	 * false, only the flag is recorded, so the sizes and policy keep their previous values.
	 */
	private boolean checkValueChanged() {

		// Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelled
		// enable attribute disables the pool.
		boolean newEnable = Boolean.parseBoolean(enableConfig);
		if (!newEnable) {
			// 线程池不使能，则无需获取其他参数值
			enable = newEnable;
			return true;
		}

		// Each numeric setting follows the same steps. A variable reference is resolved through
		// getIntVarValue, or else the literal is parsed. A missing variable value or non-integer
		// text gives the default, and a value outside 1 up to the setting's upper bound is
		// replaced by the default. For example, "abc" logs a warning and becomes DEFAULT_MAX_SIZE,
		// and "0" fails the range check and becomes it too.
		int newMaxSize = -1;
		// Becomes true if any one of the five settings is a variable reference.
		boolean isRefToVar = false;
		if (isVariableConfig(maxSizeConfig)) {
			isRefToVar = true;
			Integer temp = getIntVarValue(maxSizeConfig);
			if (temp == null) {
				newMaxSize = DEFAULT_MAX_SIZE;
				logger.info("Get variable[" + maxSizeConfig
						+ "] value failed, use the default value["
						+ DEFAULT_MAX_SIZE + "].");
			} else {
				newMaxSize = temp;
			}
		} else {
			try {
				newMaxSize = Integer.parseInt(maxSizeConfig);
			} catch (Exception e) {
				logger.warn("Thread pool max size is invalid!");
				newMaxSize = DEFAULT_MAX_SIZE;
			}
		}
		if (newMaxSize <= 0 || newMaxSize > MAX_SIZE_END) {
			logger
					.info("maxSize is lower 0 or not between[1,100],use the default value[60].");
			newMaxSize = DEFAULT_MAX_SIZE;
		}

		int newCoreSize = -1;
		if (isVariableConfig(coreSizeConfig)) {
			isRefToVar = true;
			Integer temp = getIntVarValue(coreSizeConfig);
			if (temp == null) {
				newCoreSize = DEFAULT_MIN_SIZE;
				logger.info("Get variable[" + coreSizeConfig
						+ "] value failed, use the default value["
						+ DEFAULT_MIN_SIZE + "].");
			} else {
				newCoreSize = temp;
			}
		} else {
			try {
				newCoreSize = Integer.parseInt(coreSizeConfig);
			} catch (Exception e) {
				logger.warn("Thread pool core size is invalid!");
				newCoreSize = DEFAULT_MIN_SIZE;
			}
		}
		if (newCoreSize <= 0 || newCoreSize > MIN_SIZE_END) {
			logger
					.info("The core size is less than 0 or not between [1,100], use the default value [30].");
			newCoreSize = DEFAULT_MIN_SIZE;
		}

		int newQueueCapacity = -1;
		if (isVariableConfig(queueCapacityConfig)) {
			isRefToVar = true;
			Integer temp = getIntVarValue(queueCapacityConfig);
			if (temp == null) {
				newQueueCapacity = DEFAULT_QUEUE_CAPACITY;
				logger.info("Get variable[" + queueCapacityConfig
						+ "] value failed, use the default value["
						+ DEFAULT_QUEUE_CAPACITY + "].");
			} else {
				newQueueCapacity = temp;
			}
		} else {
			try {
				newQueueCapacity = Integer.parseInt(queueCapacityConfig);
			} catch (Exception e) {
				logger.warn("Thread queue Capacity size is invalid!");
				newQueueCapacity = DEFAULT_QUEUE_CAPACITY;
			}
		}
		if (newQueueCapacity <= 0 || newQueueCapacity > QUEUE_CAPACITY_END) {
			logger
					.info("The queue capacity is less than 0 or not between [1,1500], use the default value[1000].");
			newQueueCapacity = DEFAULT_QUEUE_CAPACITY;
		}

		int newKeepAliveSeconds = -1;
		if (isVariableConfig(keepAliveSecondsConfig)) {
			isRefToVar = true;
			Integer temp = getIntVarValue(keepAliveSecondsConfig);
			if (temp == null) {
				newKeepAliveSeconds = DEFAULT_KEEP_ALIVE;
				logger.info("Get variable[" + keepAliveSecondsConfig
						+ "] value failed, use the default value["
						+ DEFAULT_KEEP_ALIVE + "].");
			} else {
				newKeepAliveSeconds = temp;
			}
		} else {
			try {
				newKeepAliveSeconds = Integer.parseInt(keepAliveSecondsConfig);
			} catch (Exception e) {
				logger.warn("Thread keepAlive seconds size is invalid!");
				newKeepAliveSeconds = DEFAULT_KEEP_ALIVE;
			}
		}
		if (newKeepAliveSeconds <= 0 || newKeepAliveSeconds > KEEP_ALIVE_END) {
			logger
					.info("The keep alive seconds is less than 0 or not between [0,120], use the default value [60].");
			newKeepAliveSeconds = DEFAULT_KEEP_ALIVE;
		}

		// The policy text is not parsed; the literal or resolved value must be an entry of
		// rejectPolicy, otherwise the default is used.
		String newRejectionPolicy = "";
		if (isVariableConfig(rejectionPolicyConfig)) {
			isRefToVar = true;
			String temp = getStrVarValue(rejectionPolicyConfig);
			if (temp == null) {
				newRejectionPolicy = DEFAULT_REJECTION_POLICY;
				logger.info("Get variable[" + rejectionPolicyConfig
						+ "] value failed, use the default value["
						+ DEFAULT_REJECTION_POLICY + "].");
			} else {
				newRejectionPolicy = temp;
			}
		} else {
			newRejectionPolicy = rejectionPolicyConfig;
		}
		if (!ArrayUtils.contains(rejectPolicy, newRejectionPolicy)) {
			newRejectionPolicy = DEFAULT_REJECTION_POLICY;
			logger
					.warn("The thread pool rejection policy is invalid, will use default value ["
							+ newRejectionPolicy + "]");
		}

		// This runs after each size passed its own range check. For example, core "40" with max
		// "20" passes both single checks, yet both are reset to their defaults, not just one.
		if (newCoreSize > newMaxSize) {
			logger.warn("The thread pool max size [" + newMaxSize
					+ "] is less than core size [" + newCoreSize
					+ "], will use default value. ");
			newCoreSize = DEFAULT_MIN_SIZE;
			newMaxSize = DEFAULT_MAX_SIZE;
		}

		// refToVar is updated even when no value below turns out to differ.
		handleRefToVar(isRefToVar);

		// All six fields are assigned together only if at least one differs; the false result lets
		// doUpdate stop early.
		if (newMaxSize != maxSize || newCoreSize != coreSize
				|| newQueueCapacity != queueCapacity
				|| newKeepAliveSeconds != keepAliveSeconds
				|| !newRejectionPolicy.equals(rejectionPolicy)
				|| newEnable != enable) {
			maxSize = newMaxSize;
			coreSize = newCoreSize;
			queueCapacity = newQueueCapacity;
			keepAliveSeconds = newKeepAliveSeconds;
			rejectionPolicy = newRejectionPolicy;
			enable = newEnable;
			return true;
		}

		return false;
	}

	/**
	 * Both branches assign the argument, so refToVar ends up equal to newRefToVar.
	 */
	private void handleRefToVar(boolean newRefToVar) {
		if (refToVar && !newRefToVar) {
			refToVar = newRefToVar;
		} else if (!refToVar && newRefToVar) {
			refToVar = newRefToVar;
		}
	}

	/**
	 * Five settings come from child element text and the enable flag from an attribute of the
	 * root; the map keys are the element names, and getValueMap uses the same keys.
	 */
	private Map<String, String> readConfig(Element rootElement) {
		Map<String, String> ret = new HashMap<String, String>();

		ret.put(MAX_SIZE, XmlUtil.getText(XmlUtil.findSubElement(rootElement,
				MAX_SIZE)));
		ret.put(CORE_SIZE, XmlUtil.getText(XmlUtil.findSubElement(rootElement,
				CORE_SIZE)));
		ret.put(KEEP_ALIVE_SECONDS, XmlUtil.getText(XmlUtil.findSubElement(
				rootElement, KEEP_ALIVE_SECONDS)));
		ret.put(QUEUE_CAPACITY, XmlUtil.getText(XmlUtil.findSubElement(
				rootElement, QUEUE_CAPACITY)));
		ret.put(REJECTION_POLICY, XmlUtil.getText(XmlUtil.findSubElement(
				rootElement, REJECTION_POLICY)));
		ret.put(ATTR_ENABLE, XmlUtil.getAttribute(rootElement, ATTR_ENABLE));

		return ret;
	}

	/**
	 * Runs in order: identity check, then raw-string comparison, then parsed-value comparison.
	 * Returns true only when a parsed value changed, and any exception gives false.
	 */
	@Override
	protected boolean doUpdate() {
		try {
			Element element = getRootElement();

			// A file whose id or parent id no longer matches this object is rejected before any
			// field is touched.
			boolean ok = valid(element);
			if (!ok) {
				logger
						.error("The thread pool config file is invalid, maybe it's id or parent id is changed.");
				return false;
			}

			Map<String, String> config = readConfig(element);
			boolean configChanged = checkConfigChanged(config);
			if (!configChanged) {
				return false;
			}

			boolean valueChanged = checkValueChanged();
			if (!valueChanged) {
				return false;
			}

			// validateValue always returns true, and its result is not used.
			validateValue();
			return true;
		} catch (Exception e) {
			logger.error("Error occured when update thread pool config[" + uri
					+ "].", e);
			return false;
		}
	}

	private boolean validateValue() {
		return true;
	}

	/**
	 * Compares the root's id and parent id attributes with the values held by the superclass; both
	 * must match.
	 */
	private boolean valid(Element rootElement) {
		if (!XmlUtil.getAttribute(rootElement, ATTR_ID).equals(getId())) {
			return false;
		}
		if (!XmlUtil.getAttribute(rootElement, ATTR_PARENT_ID).equals(
				super.getParentId())) {
			return false;
		}
		return true;

	}
	
	/**
	 * Builds a snapshot of the effective values under the same keys readConfig uses, with the ints
	 * and the enable flag boxed.
	 */
	protected Map<String, Object> getValueMap() {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put(MAX_SIZE, getMaxSize());
		valueMap.put(CORE_SIZE, getCoreSize());
		valueMap.put(KEEP_ALIVE_SECONDS, getKeepAliveSeconds());
		valueMap.put(QUEUE_CAPACITY, getQueueCapacity());
		valueMap.put(REJECTION_POLICY, getRejectionPolicy());
		valueMap.put(ATTR_ENABLE, isEnable());
		return valueMap;
	}

	public int getCoreSize() {
		return coreSize;
	}

	public int getKeepAliveSeconds() {
		return keepAliveSeconds;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getQueueCapacity() {
		return queueCapacity;
	}

	public String getRejectionPolicy() {
		return rejectionPolicy;
	}

	public boolean isEnable() {
		return enable;
	}

	/**
	 * Delegates to the superclass, which supplies the same value valid compares against.
	 */
	public String getParentId() {
		return super.getParentId();
	}

	/**
	 * Acts only when the changed configuration is a variable configuration or null; other
	 * updatable configurations are ignored. The new variable configuration is installed first, so
	 * every getIntVarValue and getStrVarValue below reads from it. Unlike checkValueChanged, this
	 * method does not read the enable flag and writes each field directly as it resolves it.
	 */
	public void onChange(IUpdatableConfig config) {
		if (config instanceof IVariableConfiguration || config == null) {
			setVariableConfig((IVariableConfiguration) config);

			boolean valueChanged = false;
			// An unresolved variable sets the default and counts as a change even when the default
			// equals the current value.
			if (isVariableConfig(rejectionPolicyConfig)) {
				String newRejectionPolicy = getStrVarValue(rejectionPolicyConfig);
				if (newRejectionPolicy != null
						&& !newRejectionPolicy.equals(getRejectionPolicy())) {
					valueChanged = true;
					rejectionPolicy = newRejectionPolicy;
				} else if (newRejectionPolicy == null) {
					valueChanged = true;
					rejectionPolicy = DEFAULT_REJECTION_POLICY;
				}
			} else {
				// A literal policy is copied from the stored raw string, then checked against
				// rejectPolicy below like a resolved one.
				if (!rejectionPolicy.equals(rejectionPolicyConfig)) {
					rejectionPolicy = rejectionPolicyConfig;
					valueChanged = true;
				}

			}
			if (!ArrayUtils.contains(rejectPolicy, rejectionPolicy)) {
				rejectionPolicy = DEFAULT_REJECTION_POLICY;
				logger
						.warn("Thread pool rejection policy is invalid, will use default value ["
								+ rejectionPolicy + "]");
			}
			if (valueChanged) {
				logger.debug("Thread rejection policy change from "
						+ getRejectionPolicy() + " to " + rejectionPolicy);
			}

			// Same pattern as the policy: a resolved variable value, the default when the variable
			// resolves to null, or the parsed literal. A parse failure sets the default without
			// marking a change, and the range check follows.
			if (isVariableConfig(queueCapacityConfig)) {
				Integer newQueueCapacity = getIntVarValue(queueCapacityConfig);
				if (newQueueCapacity != null
						&& newQueueCapacity != getQueueCapacity()) {
					valueChanged = true;
					queueCapacity = newQueueCapacity;
				} else if (newQueueCapacity == null) {
					valueChanged = true;
					queueCapacity = DEFAULT_QUEUE_CAPACITY;
				}
			} else {
				try {
					Integer newQueueCapacity = Integer
							.valueOf(queueCapacityConfig);
					if (queueCapacity != newQueueCapacity) {
						queueCapacity = newQueueCapacity;
						valueChanged = true;
					}
				} catch (Exception e) {
					logger.warn("Thread queue Capacity size is invalid!");
					queueCapacity = DEFAULT_QUEUE_CAPACITY;
				}
			}

			if (queueCapacity <= 0 || queueCapacity > QUEUE_CAPACITY_END) {
				logger
						.info("queueCapacity is lower 0 or not between[1,1500],use the default value[1000].");
				queueCapacity = DEFAULT_QUEUE_CAPACITY;
			}
			if (valueChanged) {
				logger.debug("Thread queue capacity change from "
						+ getQueueCapacity() + " to " + queueCapacity);
			}

			// Keep-alive is resolved exactly like queue capacity, with its own default and upper
			// bound.
			if (isVariableConfig(keepAliveSecondsConfig)) {
				Integer newKeepAliveSeconds = getIntVarValue(keepAliveSecondsConfig);
				if (newKeepAliveSeconds != null
						&& newKeepAliveSeconds != getKeepAliveSeconds()) {
					valueChanged = true;
					keepAliveSeconds = newKeepAliveSeconds;
				} else if (newKeepAliveSeconds == null) {
					valueChanged = true;
					keepAliveSeconds = DEFAULT_KEEP_ALIVE;
				}
			} else {
				try {
					Integer newKeepAliveSeconds = Integer
							.valueOf(keepAliveSecondsConfig);
					if (keepAliveSeconds != newKeepAliveSeconds) {
						keepAliveSeconds = newKeepAliveSeconds;
						valueChanged = true;
					}
				} catch (Exception e) {
					logger.warn("Thread keepAlive seconds size is invalid!");
					keepAliveSeconds = DEFAULT_KEEP_ALIVE;
				}
			}
			if (keepAliveSeconds <= 0 || keepAliveSeconds > KEEP_ALIVE_END) {
				logger
						.info("keepAliveSeconds is lower 0 or not between[0,120],use the default value[60].");
				keepAliveSeconds = DEFAULT_KEEP_ALIVE;
			}
			if (valueChanged) {
				logger.debug("Thread keep alive seconds change from "
						+ getKeepAliveSeconds() + " to " + keepAliveSeconds);
			}

			// License limits concurrency: pool size is taken from the license instead of the config
			if (!ImprimaturConcurrencyNumberValidator.validate()) {
				// When license validation fails, the license's "concurrency" property sets the
				// maximum size: "unlimited" maps to Integer.MAX_VALUE, a number is used as is, and
				// anything else gives 5. In every case the core size is 1, so maxSizeConfig and
				// coreSizeConfig are ignored. No range check is applied here, and valueChanged
				// keeps whatever earlier steps set. For example, a license value "8" gives maxSize
				// 8 and coreSize 1.
				String value = ImprimaturMgr
						.getImprimaturPropertyValue("concurrency");
				try {
					int temp = 0;
					if ("unlimited".equalsIgnoreCase(value)) {
						temp = Integer.MAX_VALUE;
					} else {
						temp = Integer.parseInt(value);
					}
					maxSize = temp;
					coreSize = 1;

				} catch (Exception e) {
					logger
							.warn("Thread pool Max size is invalid in license!");
					maxSize = 5;
					coreSize = 1;
				}
			} else {
				// With a valid license the sizes come from the configuration, using the literal
				// numbers 60, 30, 5 and 100 instead of the named constants that checkValueChanged
				// uses.
				if (isVariableConfig(maxSizeConfig)) {
					Integer newMaxSize = getIntVarValue(maxSizeConfig);
					if (newMaxSize != null && newMaxSize != getMaxSize()) {
						valueChanged = true;
						maxSize = newMaxSize;
					} else if (newMaxSize == null) {
						valueChanged = true;
						maxSize = 60;
					}
				} else {
					try {
						Integer newMaxSize = Integer.valueOf(maxSizeConfig);
						if (maxSize != newMaxSize) {
							maxSize = newMaxSize;
							valueChanged = true;
						}
					} catch (Exception e) {
						logger.warn("Thread pool max size is invalid!");
						// A non-integer literal max sets max 5 and core 1, but the core size is
						// resolved again below and ends up at whatever that step gives.
						maxSize = 5;
						coreSize = 1;
					}
				}
				if (maxSize <= 0 || maxSize > 100) {
					logger
							.info("maxSize is lower 0 or not between[1,100],use the default value[60].");
					maxSize = 60;
				}
				if (valueChanged) {
					logger.debug("Thread max size change from " + getMaxSize()
							+ " to " + maxSize);
				}

				if (isVariableConfig(coreSizeConfig)) {
					Integer newCoreSize = getIntVarValue(coreSizeConfig);
					if (newCoreSize != null && newCoreSize != getCoreSize()) {
						valueChanged = true;
						coreSize = newCoreSize;
					} else if (newCoreSize == null) {
						valueChanged = true;
						coreSize = 30;
					}
				} else {
					try {
						Integer newCoreSize = Integer.valueOf(coreSizeConfig);
						if (coreSize != newCoreSize) {
							coreSize = newCoreSize;
							valueChanged = true;
						}
					} catch (Exception e) {
						logger.warn("Thread pool core size is invalid!");
						coreSize = 30;
					}
				}
				if (coreSize <= 0 || coreSize > 100) {
					logger
							.info("coreSize is lower 0 or not between[1,100],use the default value[30].");
					coreSize = 30;
				}
				if (valueChanged) {
					logger.debug("Thread min size change from " + getCoreSize()
							+ " to " + coreSize);
				}

				// This is the same cross-check as in checkValueChanged, resetting both sizes to 30
				// and 60. For example, max "10" with core "20" ends as core 30 and max 60.
				if (coreSize > maxSize) {
					logger
							.info("thread pool maxsize is lower coresize is invalid,will use default value");
					coreSize = 30;
					maxSize = 60;
				}
			}

			// Listeners are notified only when some step above set valueChanged.
			if (valueChanged) {
				notifyListeners();
			}
		}

	}

}

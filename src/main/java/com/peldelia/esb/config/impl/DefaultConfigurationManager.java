/*
 * Keeps one mapping per variable configuration id that links that variable configuration to the
 * configurations that require it, whichever registers first. A supporting config that arrives
 * first waits in its mapping; when the variable configuration arrives, each waiting config is
 * added as its listener. Unregistering drops entries, and a mapping is removed once it holds
 * neither side. Lookups scan every mapping in HashMap order, and the shared map has no locking.
 */
package com.peldelia.esb.config.impl;

import com.peldelia.components.variable.IVariableConfig;
import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.config.IConfigurationManager;
import com.peldelia.esb.config.ISupportVarConfig;
import com.peldelia.esb.config.IVariableConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * 配置管理器
 * 
 */
public class DefaultConfigurationManager implements IConfigurationManager {

	// VarConfig的ID值对应其映射
	private Map<String, VarConfigMapping> varConfigMappings = new HashMap<String, DefaultConfigurationManager.VarConfigMapping>();

	public DefaultConfigurationManager(Map entry) {
		this.entry = entry;
	}

	@Override
	public void registerConfig(String moduleId, String uri,
			ISupportVarConfig supportVarConfig) {

		String requiredVarConfigId = supportVarConfig.getRequiredVarConfigId();

		// Spring's Assert throws IllegalArgumentException here, with the uri in the message, so a
		// config without a required id is never stored.
		Assert.notNull(requiredVarConfigId, "requiredVarConfigId can't be null,"
				+ uri);

		// Mappings are keyed by the required id, so several supporting configs naming the same id
		// share one mapping.
		VarConfigMapping mapping = varConfigMappings.get(requiredVarConfigId);

		if (mapping != null) {
			// 存在对应的mapping，就将ISupportVarConfig注册到mapping里，
			// 该mapping已有VarConfig时，同时注册为其监听器
			mapping.registerSupportVarConfig(moduleId, uri, supportVarConfig);
		} else {
			// 不存在ID对应的mapping，就生成新的mapping然后进行注册
			VarConfigMapping newMapping = new VarConfigMapping(
					requiredVarConfigId);
			newMapping.registerSupportVarConfig(moduleId, uri, supportVarConfig);
			varConfigMappings.put(requiredVarConfigId, newMapping);
		}
	}
	
	@Override
	public List<String> getAllConfigIds() {
		
		// Collects names of the attached local variable configs, not mapping keys; mappings still
		// waiting for a variable configuration are skipped, and each name appears once.
		List<String> ids = new ArrayList<String>();
		
		for(VarConfigMapping current : varConfigMappings.values()) {
			
			if (current.varConfig==null) {
				continue;
			}
			
			IVariableConfiguration variableConfig = current.varConfig;
			
			IVariableConfig config = variableConfig.getLocalVariableConfig();
			
			if (config != null && !StringUtils.isEmpty(config.getName())) {
				
				if (!ids.contains(config.getName())) {
					ids.add(config.getName());
				}
			}
		}

		return ids;
	}

	public Map<String, IVariableConfiguration> getAllVariableConfiguration() {
		Map<String, IVariableConfiguration> configs = new HashMap<String, IVariableConfiguration>();

		for (VarConfigMapping current : varConfigMappings.values()) {
			// Only mappings that already hold a variable configuration are included, keyed by its
			// id.
			if (current.varConfig == null || current.varConfigId == null) {
				continue;
			}
			configs.put(current.varConfigId, current.varConfig);
		}

		return configs;
	}

	@Override
	public void registerConfig(String moduleId, String uri,
			IVariableConfiguration variableConfig) {

		// 存在对应ID的mapping时，就加载VarConfig
		// 不存在时，就生成新的mapping并保存到varConfigMappings里

		VarConfigMapping mapping = varConfigMappings.get(variableConfig
				.getId());

		if (mapping != null) {
			// Only the first variable configuration for an id is kept; a different instance
			// registered later under the same id is ignored.
			mapping.loadVarConfig(variableConfig);
			// 对mapping里的moduleId,uri内容进行修改, only when the mapping holds this config
			if (mapping.varConfig == variableConfig
					&& (Util.isNotNullOrEmpty(moduleId) || Util.isNotNullOrEmpty(uri))) {
				mapping.moduleId = moduleId;
				mapping.globalVarConfigUri = uri;
			}
		} else {
			// No supporting config is waiting for this id yet, so no listeners are added here.
			VarConfigMapping newMapping = new VarConfigMapping(moduleId, uri,
					variableConfig);
			varConfigMappings.put(variableConfig.getId(), newMapping);
		}
	}

	@Override
	public void unregisterSupportVarConfigByModuleId(String moduleId) {

		// Removes only supporting configs of this module; variable configurations the module
		// registered stay in place.
		for (VarConfigMapping current : varConfigMappings.values()) {
			current.unregisterSupportVarConfig(moduleId);
		}

		// 如果取消注册之后varConfig属性和supportVarConfigs属性为空，就删除VarConfigMapping
		List<String> dels = new ArrayList<String>();

		for (VarConfigMapping current : varConfigMappings.values()) {
			if (current.supportVarConfigs.isEmpty() && current.varConfig == null) {
				dels.add(current.varConfigId);
			}
		}

		for (String delId : dels) {
			varConfigMappings.remove(delId);
		}
	}

	@Override
	public void unregisterSupportVarConfig(String moduleId,
			String supportVarConfigId) {

		VarConfigMapping del = null;

		for (VarConfigMapping mapping : varConfigMappings.values()) {

			// The break leaves only the inner loop, right after that loop's list was changed,
			// which avoids ConcurrentModificationException; the outer loop goes on, so del ends as
			// the last mapping that held the id.
			for (SupporVarConfig config : mapping.supportVarConfigs) {
				// Each stored supporting config must have a non-null id, or this throws
				// NullPointerException.
				if (config.getSupportVarConfig().getId()
						.equals(supportVarConfigId)) {
					mapping.unregisterSupportVarConfig(moduleId, supportVarConfigId);
					del = mapping;
					break;
				}
			}
		}

		if (del != null && del.supportVarConfigs.isEmpty() && del.varConfig == null) {
			varConfigMappings.remove(del.varConfigId);
		}

	}

	@Override
	public void unregisterVarConfig(String moduleId, String varConfigId) {

		// moduleId is not used; the mapping is found by id alone.
		VarConfigMapping mapping = varConfigMappings.get(varConfigId);

		if (mapping != null) {
			mapping.unregisterVarConfig();
			// 如果取消后，发现SupporVarConfig也为空了，就从varConfigMappings中删除mapping
			if (mapping.supportVarConfigs.isEmpty()) {
				varConfigMappings.remove(varConfigId);
			}
		}
	}

	@Override
	public ISupportVarConfig getSupportVarConfigByUri(String uri) {

		for (VarConfigMapping current : varConfigMappings.values()) {
			for (SupporVarConfig entry : current.supportVarConfigs) {
				// The first match in iteration order wins; a supporting config stored with a null
				// uri makes this throw NullPointerException.
				if (entry.getUri().equals(uri)) {
					return entry.getSupportVarConfig();
				}
			}
		}

		return null;
	}

	@Override
	public ISupportVarConfig getSupportVarConfigById(String id) {

		for (VarConfigMapping current : varConfigMappings.values()) {
			for (SupporVarConfig entry : current.supportVarConfigs) {
				if (entry.getSupportVarConfig().getId().equals(id)) {
					return entry.getSupportVarConfig();
				}
			}
		}

		return null;
	}

	@Override
	public IVariableConfiguration getVariableConfigById(String id) {

		for (VarConfigMapping current : varConfigMappings.values()) {
			// May return null even when a mapping exists, if it is still waiting for its variable
			// configuration.
			if (current.varConfigId.equals(id)) {
				return current.varConfig;
			}
		}

		return null;
	}

	@Override
	public IVariableConfiguration getVariableConfigByUri(String uri) {

		for (VarConfigMapping current : varConfigMappings.values()) {

			// Compares only the tail from the last "_srv", e.g. "x/a_srv01.xml" matches any stored
			// uri containing "_srv01.xml"; the argument must contain "_srv", or substring throws
			// StringIndexOutOfBoundsException.
			if (current.globalVarConfigUri != null
					&& current.globalVarConfigUri.contains(uri.substring(uri
							.lastIndexOf("_srv"), uri.length()))) {
				return current.varConfig;
			}
		}

		return null;
	}

	/**
	 * Pairs one variable configuration id with its variable configuration, null until registered,
	 * and the supporting configs that require it.
	 */
	private class VarConfigMapping {

		/**
		 * varConfigId是VarConfig的ID
		 */
		private String varConfigId;
		/**
		 * globalVarConfigUri是全局变量config路径
		 */
		private String globalVarConfigUri;
		/**
		 * moduleId是全局变量config的部署module的Id
		 */
		public String moduleId;

		private IVariableConfiguration varConfig;

		private List<SupporVarConfig> supportVarConfigs = 
			new ArrayList<SupporVarConfig>();

		private VarConfigMapping(String varConfigId) {
			this.varConfigId = varConfigId;
		}

		private VarConfigMapping(String moduleId, String uri,
				IVariableConfiguration varConfig) {
			super();
			this.moduleId = moduleId;
			this.globalVarConfigUri = uri;
			this.varConfigId = varConfig.getId();
			this.varConfig = varConfig;
		}

		/**
		 * On first load, each waiting supporting config becomes a listener of the new variable
		 * configuration; if one is already held, the call has no effect.
		 */
		private void loadVarConfig(IVariableConfiguration varConfig) {
			if (this.varConfig == null) {
				this.varConfig = varConfig;

				for (SupporVarConfig current : supportVarConfigs) {
					varConfig.addListener(current.getSupportVarConfig());
				}
			}
		}

		private void unregisterVarConfig() {

			// Cleared before the callbacks, so each supporting config receives onChange(null) once
			// the mapping no longer holds a variable configuration.
			varConfig = null;

			for (SupporVarConfig supportConfig : supportVarConfigs) {
				// 回调，对IVariableConifg里面的值进入赋空处理
				supportConfig.getSupportVarConfig().onChange(null);
			}
		}

		private void registerSupportVarConfig(String moduleId, String uri,
				ISupportVarConfig supportVarConfig) {
			SupporVarConfig newSupporVarConfig = new SupporVarConfig(moduleId,
					uri, supportVarConfig);
			// Duplicates are not checked, so registering the same config twice adds two entries
			// and, when a variable configuration is held, two listener registrations.
			supportVarConfigs.add(newSupporVarConfig);

			if (varConfig != null) {
				varConfig.addListener(supportVarConfig);
			}
		}

		/**
		 * 当varmappings内部varConfigMapping的varConfig和supportVarConfig都不为空时进行取消注册
		 */
		private void unregisterSupportVarConfig(String moduleId,
				String supportVarConfigId) {

			SupporVarConfig delObject = null;

			for (SupporVarConfig current : supportVarConfigs) {
				// Objects.equals lets null ids match each other; moduleId does not take part, so
				// the first entry with the id is removed whichever module added it.
				if (Objects.equals(current.getSupportVarConfig().getId(), supportVarConfigId)) {
					delObject = current;
					break;
				}
			}

			// A support config still waiting for its variable config has no listener to remove.
			if (delObject != null) {
				if (varConfig != null) {
					varConfig.removeListener(delObject.getSupportVarConfig());
				}
				supportVarConfigs.remove(delObject);
			}
		}

		/**
		 * 根据moduleId查找到VarConifgs相关联的supportVarConfigs,并删除
		 */
		private void unregisterSupportVarConfig(String moduleId) {

			// Ids are gathered first because the removal below changes supportVarConfigs, which
			// cannot happen while it is being iterated.
			List<String> delIds = new ArrayList<String>();

			for (SupporVarConfig current : supportVarConfigs) {
				// Every entry must carry a non-null module id, or this throws
				// NullPointerException.
				if (current.getModuleId().equals(moduleId)) {
					String delId = current.getSupportVarConfig().getId();
					delIds.add(delId);
				}
			}

			for (String delId : delIds) {
				unregisterSupportVarConfig(moduleId, delId);
			}
		}

	}

	/**
	 * Records which module and uri a supporting config was registered with, so it can be found and
	 * removed by either.
	 */
	private class SupporVarConfig {
		/** The module id of supportVarConfig */
		private String moduleId;
		/** The uri of supportVarConfig */
		private String uri;

		private ISupportVarConfig supportVarConfig;

		private SupporVarConfig(String moduleId, String uri,
				ISupportVarConfig supportVarConfig) {
			super();
			this.moduleId = moduleId;
			this.uri = uri;
			this.supportVarConfig = supportVarConfig;
		}

		private String getModuleId() {
			return moduleId;
		}

		private String getUri() {
			return uri;
		}

		private ISupportVarConfig getSupportVarConfig() {
			return supportVarConfig;
		}
	}

	private Map entry;

}

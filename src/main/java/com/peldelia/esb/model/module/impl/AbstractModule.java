/*
 * Base for every module: it holds a lifecycle state, a url string, a type that defaults to "user"
 * and a class loader, and drives loading through abstract hooks. load runs the subclass's doLoad
 * only while the state is INITIAL_STATE and moves to LOADED_STATE on success, whereas update and
 * refresh forward straight to doUpdate and doRefresh with no state check.
 */
package com.peldelia.esb.model.module.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.module.IMutableModule;
import com.peldelia.esb.model.module.ModuleState;

import java.util.List;

/**
 * 该类定义一些基本属性和行为
 * 
 */
public abstract class AbstractModule extends BasicConcept implements
        IMutableModule {

    //state
    private ModuleState state;

    private String uri = "";

    //type
    private String type = "user";

    private ClassLoader classLoader;
    
    private static final ILogger logger = LoggerFactory.getInstance().getLogger(AbstractModule.class);

    /**
     * Starting in INITIAL_STATE is what lets the first load call reach doLoad.
     */
    public AbstractModule(String id) {
        setState(ModuleState.INITIAL_STATE);
        setId(id);
    }

    public void setState(ModuleState state) {
        this.state = state;
    }

    public ModuleState getState() {
        return this.state;
    }

    public String getUrl() {
        return uri;
    }

    public void setUrl(String uri) {
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String toString() {
        return "ID:" + this.getId() + " type:" + this.type;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * From INITIAL_STATE this runs doLoad and marks LOADED_STATE; from any other state it only
     * logs. For example, a second load on module m1 finds LOADED_STATE and leaves it untouched.
     */
    public void load(List<String> resources) {
        if (getState() == ModuleState.INITIAL_STATE) {
        	try {
	        	doLoad(resources);
	        	setState(ModuleState.LOADED_STATE);
	        } catch (Throwable e) {
	        	logger.error(e);
	        	// Any throwable, errors included, is logged and swallowed, and the state returns
	        	// to INITIAL_STATE so load can be retried.
	        	setState(ModuleState.INITIAL_STATE);
	        }
        } else {
        	logger.error("Module [" + this.getId() + "] state is [" 
        			    + getState() + "], only [" + ModuleState.INITIAL_STATE + "] state can be load.");
        }
    }

    public void update(List<String> resources) {
        doUpdate(resources);
    }

    public void refresh(List<String> resources) {
        doRefresh(resources);
    }

    protected abstract void doUpdate(List<String> resources);
    protected abstract void doRefresh(List<String> resources);
    protected abstract void doLoad(List<String> resources) throws Throwable;
}

/*
 * Base for updatable configurations: it keeps an ordered listener list, and update() runs the
 * subclass's doUpdate() and calls onChange on each listener in registration order only when that
 * reports success. Subclasses also get a hook right after a listener is added. The uri and id are
 * plain fields set from outside.
 */
package com.peldelia.esb.config.impl;

import com.peldelia.esb.config.IConfigListener;
import com.peldelia.esb.config.IUpdatableConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConfiguration implements IUpdatableConfig {

    /**
     * Duplicates are allowed, so a listener added twice is notified twice.
     */
    private List<IConfigListener> listeners = new ArrayList<IConfigListener>();

    protected String uri;

    /* 
     * 描述： 添加监听器
     */
    public void addListener(IConfigListener listener) {
        // A null listener is ignored, so the listenerAdded hook never receives null.
        if (listener != null) {
            listeners.add(listener);
            listenerAdded(listener);
        }
    }

    /**
     * <p>描述：有监听器添加时调用此方法
     * </p>
     * @param listener 添加的监听器
     */
    protected abstract void listenerAdded(IConfigListener listener);

    /* 
     * 描述： 删除监听器
     */
    public void removeListener(IConfigListener listener) {
        // Matches by reference, not equals, and removes only the first match; a listener added
        // twice needs two calls.
        int removeIndex = -1;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex != -1) {
            listeners.remove(removeIndex);
        }
    }

    /**
     * <p>
     * 描述：设置Uri
     * </p>
     * .
     * @param uri uri
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /* 
     * 
     * <p>描述：执行更新, 更新成功时会触发事件
     * </p>
     */
    public void update() {
        // When doUpdate returns false, no listener is notified.
        boolean ok = doUpdate();
        if (ok) {
            notifyListeners();
        }
    }

    /**
     * <p>描述：通知所有的监听器发生事件
     * </p>
     */
    protected void notifyListeners() {
        // The list is iterated directly, so onChange must not add or remove listeners on this
        // object, or a ConcurrentModificationException follows.
        for (IConfigListener listener : listeners) {
            listener.onChange(this);
        }
    }

    /**
     * <p>描述：实现时真正的更新逻辑
     * </p>
     * @return 是否更新成功
     */
    protected abstract boolean doUpdate();

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}

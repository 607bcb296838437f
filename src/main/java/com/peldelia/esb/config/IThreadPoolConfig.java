/*
 * Describes a thread-pool configuration whose values may come from variables: default sizes,
 * allowed ranges, rejection-policy names, and the attribute names for the task-executor element.
 */
package com.peldelia.esb.config;

/**
 * <p>
 * 描述：线程池配置
 * </p>
 * 
 * .
 */
public interface IThreadPoolConfig extends ISupportVarConfig {

  /**
   * Default upper pool size; the default core size below is half of it (30 against 60).
   */
  public static final int DEFAULT_MAX_SIZE = 60;

  public static final int DEFAULT_MIN_SIZE = 30;

  /**
   * Default keep-alive in seconds.
   */
  public static final int DEFAULT_KEEP_ALIVE = 60;

  public static final int DEFAULT_QUEUE_CAPACITY = 1000;

  public static final String ABORT = "ABORT";

  public static final String CALLER_RUNS = "CALLER_RUNS";

  public static final String DISCARD = "DISCARD";

  public static final String DISCARD_OLDEST = "DISCARD_OLDEST";

  /**
   * Names of the four rejection policies, listed with the default CALLER_RUNS first.
   */
  public static final String[] rejectPolicy = { CALLER_RUNS, ABORT, DISCARD, DISCARD_OLDEST };

  public static final String DEFAULT_REJECTION_POLICY = CALLER_RUNS;

  /**
   * Lower and upper limits in pairs: both sizes 1 to 100, queue capacity 1 to 1500, keep-alive 0
   * to 120; each default above lies inside its pair, e.g. queue capacity 1000 within 1 to 1500.
   */
  public static final int MAX_SIZE_START = 1;

  public static final int MAX_SIZE_END = 100;

  public static final int MIN_SIZE_START = 1;

  public static final int MIN_SIZE_END = 100;

  public static final int QUEUE_CAPACITY_START = 1;

  public static final int QUEUE_CAPACITY_END = 1500;

  public static final int KEEP_ALIVE_START = 0;

  public static final int KEEP_ALIVE_END = 120;

  /**
   * Attribute names on the element named by ELE_ROOT, one for each getter below.
   */
  public static final String MAX_SIZE = "maxSize";

  public static final String CORE_SIZE = "coreSize";

  public static final String KEEP_ALIVE_SECONDS = "keepAliveSeconds";

  public static final String QUEUE_CAPACITY = "queueCapacity";

  public static final String REJECTION_POLICY = "rejectionPolicy";

  public static final String ELE_ROOT = "task-executor";

  /**
   * <p>
   * 描述：线程池是否启动
   * </p>.
   *
   * @return
   */
  public boolean isEnable();

  /**
   * <p>
   * 描述：线程池coreSize
   * </p>.
   *
   * @return
   */
  public int getCoreSize();

  /**
   * <p>
   * 描述：keepAliveSeconds
   * </p>.
   *
   * @return
   */
  public int getKeepAliveSeconds();

  /**
   * <p>
   * 描述：线程池maxSize
   * </p>.
   *
   * @return
   */
  public int getMaxSize();

  /**
   * <p>
   * 描述：线程池queueCapacity
   * </p>.
   *
   * @return
   */
  public int getQueueCapacity();

  /**
   * <p>
   * 描述：线程池拒绝策略
   * </p>
   * 
   * 策略参考JAVA标准线程池拒绝策略
   * .
   * 
   * @return
   */
  public String getRejectionPolicy();
  
  /**
  * <p>描述：获取父配置ID
  * </p>
  * @return
  */
  public String getParentId();

}

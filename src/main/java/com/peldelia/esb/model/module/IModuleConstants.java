/*
 * Holds the two module type strings: business and common.
 */
package com.peldelia.esb.model.module;

/**
 * 模块常量.
 */
public interface IModuleConstants {

    public static final String BUSINESS_MODULE = "esb.business";
    public static final String COMMON_MODULE = "esb.common";

}

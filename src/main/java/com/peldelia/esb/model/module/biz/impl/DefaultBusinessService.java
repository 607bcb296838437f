package com.peldelia.esb.model.module.biz.impl;

/**
 * The business service of the bus: it hands requests through its outbounds to its endpoint.
 */
public class DefaultBusinessService extends AbstractBusinessService {
}

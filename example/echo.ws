<?xml version="1.0" encoding="UTF-8"?>
<!-- The echo service: the proxy /echo with one inbound for operation echo, and the business
     service that posts it through its outbound to the echo endpoint. -->
<beans xmlns="http://www.springframework.org/schema/beans"
       xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
       xsi:schemaLocation="http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd">
  <bean class="com.peldelia.esb.core.def.ProxyServiceDef">
    <property name="id" value="echoProxy"/>
    <property name="transport" value="httpTransport"/>
    <property name="parameters">
      <map>
        <entry key="uri" value="/echo"/>
        <entry key="sensitive" value="true"/>
        <entry key="dispatcherRequestChannelConfigId" value="echoPool"/>
      </map>
    </property>
    <property name="inbounds">
      <map>
        <entry key="echoInbound">
          <bean class="com.peldelia.esb.core.def.InboundDef">
            <property name="id" value="echoInbound"/>
            <property name="parameters"><map><entry key="operation" value="echo"/></map></property>
            <property name="nextService" value="echoService"/>
          </bean>
        </entry>
      </map>
    </property>
  </bean>
  <bean class="com.peldelia.esb.model.module.biz.impl.DefaultBusinessService">
    <property name="id" value="echoService"/>
    <property name="endpointId" value="echoEndpoint"/>
    <property name="outbounds">
      <map>
        <entry key="echoOutbound">
          <bean class="com.peldelia.esb.model.outbound.impl.DefaultOutbound">
            <property name="id" value="echoOutbound"/>
            <property name="gateway" value="true"/>
            <property name="extProperties"><map><entry key="url" value="echo"/></map></property>
          </bean>
        </entry>
      </map>
    </property>
  </bean>
</beans>

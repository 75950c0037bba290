package com.im.df.api.util.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Configuration of a persister made by a registry from its definition.
 */
public interface BasicPersisterInit {

    /**
     * @param qName the XML name of the persisted values, may be null
     */
    void setQName(QName qName);

    /**
     * @param clazz the class of the persisted values
     * @throws IntrospectionException if the class cannot be introspected
     */
    void setBeanClass(Class<?> clazz) throws IntrospectionException;

    /**
     * @param classBeanInfo the bean info of the persisted class
     */
    void setClassBeanInfo(BeanInfo classBeanInfo);

    /**
     * Sets the property attributes of the definition; their names contain '%',
     * e.g. <code>name%attribute</code>.
     * @param propertyAttributes attribute name to value
     */
    void setPropertyAttributes(Map<String, String> propertyAttributes);

    /**
     * Ends the configuration.
     * @return the configured persister
     */
    IJCPersister init();
}

/*
 * Persists any bean generically by recording its runtime class name in a "beanClassName" attribute
 * and leaving the property values to the base class. On writing it switches the bean class to the
 * runtime class and logs a warning; on reading without a prototype it loads the named class
 * through the default Lookup's ClassLoader, creates an instance and lets the base class fill in
 * its properties.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Very vanilla persister which persists BeanProperty values when BeanResolver
 * is null, i.e. other beans are not referenced.
 */
public class ReflectionPersister extends BasicPersister {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String BEANCLASSNAME = "beanClassName";
    private static final Logger LOG = Logger.getLogger(ReflectionPersister.class.getName());

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected void writeElement() throws IOException  {
        try {
            // Resetting the bean class to the runtime class makes the base class write the
            // subclass's properties rather than only those of the declared type; an
            // IntrospectionException becomes an IOException.
            setBeanClass(getBean().getClass());
        } catch (IntrospectionException ex) {
            throwWrappedIOException (ex);
        }

        String clzName = getBean().getClass().getName();
        LOG.log(Level.WARNING, "Instance of class {0} is persisted using ReflectionPersister. " +
                                    			   "This can cause compatibility problems in the future. Add a custom persister.",
                clzName);
        // readElement needs this name to recreate the bean when no prototype is supplied.
        writeAttr(BEANCLASSNAME, clzName);

        super.writeElement();
    }

    /**
     * Store property if and only if it is other then "class"
     * @param property the property to write
     * @throws IOException if failed to handle
     */
    @Override
    public void writeProperty(PropertyDescriptor property)
                       throws IOException
    {
        // The "class" property comes from Object.getClass(), has no setter and is already recorded
        // in beanClassName.
        if (!("class".equals(property.getName()))) {
            super.writeProperty(property);
        }
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        // With a prototype supplied the beanClassName attribute is not read and the prototype is
        // filled as is.
        if (prototype == null) {
            String className = readAttr(BEANCLASSNAME, null);

            if (className == null) {
                throw new IOException("Class name missing");
            }

            try {
                ClassLoader loader = Lookup.getDefault().lookup (ClassLoader.class); 
                Class clazz = loader.loadClass (className);
                setBeanClass(clazz);
                setClassBeanInfo(Introspector.getBeanInfo(clazz));
                // The class needs an accessible no-arg constructor; the new instance is set as the
                // bean and also passed on as the prototype that the base class fills.
                setBean(prototype = clazz.newInstance());
            } catch (IntrospectionException ex) {
                // Each checked failure while loading, introspecting or creating the class is
                // rethrown as an IOException.
                throwWrappedIOException (ex);
            } catch (ClassNotFoundException ex) {
                throwWrappedIOException (ex);
            } catch (InstantiationException ex) {
                throwWrappedIOException (ex);
            } catch (IllegalAccessException ex) {
                throwWrappedIOException (ex);
            }
        }

        Object retValue = super.readElement(prototype);

        return retValue;
    }
}

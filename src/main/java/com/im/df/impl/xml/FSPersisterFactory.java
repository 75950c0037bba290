/*
 * Builds a persister from a definition file's attributes: implClass names the persister class
 * (BasicPersister when absent), class names the bean class, and namespace with localname form the
 * XML QName. The persister class is loaded and instantiated through the ClassLoader from the
 * default Lookup, configured with the QName, the bean class with its BeanInfo and the attributes
 * whose names contain '%', and only then init() produces the IJCPersister. Any failure leaves as
 * an Exception, which FSPersisterRegistryAbstract wraps in IOException.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.BasicPersisterInit;
import com.im.df.api.util.xml.IJCPersister;

import java.beans.Introspector;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;

public final class FSPersisterFactory {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String ATTR_PERSISTER_CLASS = "implClass";
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_NAMESPACE = "namespace";
    private static final String ATTR_LOCAL_NAME = "localname";

    /**
     * A private constructor keeps this a static-only utility.
     */
    private FSPersisterFactory() {
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Utility method that creates a persister by processing file definition
     * object.
     * @param fo file definition object
     * @return persister object used to serialize instances of a class defined in
     * fo
     * @throws Exception
     */
    
    public static IJCPersister create (FileObject fo)
                throws Exception
    {
        String implClassName = (String) fo.getAttribute (ATTR_PERSISTER_CLASS);
        String clazz = (String) fo.getAttribute(ATTR_CLASS);
        String namespace = (String) fo.getAttribute(ATTR_NAMESPACE);
        String localname = (String) fo.getAttribute(ATTR_LOCAL_NAME);

        // The QName stays null when there is no localname attribute; a namespace given without a
        // localname is then ignored.
        QName qn = null;
        ClassLoader ldr = getCurrentClassLoader();

        if (implClassName == null) {
            implClassName = BasicPersister.class.getName();
        }

        if (localname != null) {
            qn = new QName(namespace, localname);
        }

        // Class.forName with initialize set to true runs the class's static initializers; the
        // class must implement BasicPersisterInit and have an accessible no-arg constructor for
        // newInstance.
        @SuppressWarnings (value = {"unchecked"})
        Class<? extends BasicPersisterInit> implClazz = (Class<? extends BasicPersisterInit>) Class.forName(
                    implClassName, 
                    true, 
                    ldr);
        BasicPersisterInit bbp = (BasicPersisterInit) implClazz.newInstance();
        bbp.setQName(qn);

        // Without a class attribute the bean class and its BeanInfo are left unset.
        if (clazz != null) {
            Class beanClass = Class.forName(clazz, true, ldr);
            bbp.setBeanClass(beanClass);
            bbp.setClassBeanInfo(Introspector.getBeanInfo(beanClass));
        }

        // attributes containing '%' are passed to the persister as property attributes
        @SuppressWarnings (value = {"unchecked"})
        Enumeration<String> attrs = fo.getAttributes();
        Map<String, String> props = new HashMap<String, String>();

        while (attrs.hasMoreElements()) {
            String s = attrs.nextElement();

            // Example: an attribute named "a%b" is copied with the toString() of its value, while
            // "implClass" has no '%' and is skipped.
            if (s.indexOf('%') != -1) {
                props.put(s, fo.getAttribute(s).toString());
            }
        }

        bbp.setPropertyAttributes(props);

        // init is called last so that it sees every setting made above.
        return bbp.init();
    }

    /**
     * Get the default ClassLoader.
     * @return The classloader from the default instance.
     */
    protected static ClassLoader getCurrentClassLoader() {
        // The same loader is used for both the persister class and the bean class.
        return Lookup.getDefault ().lookup (ClassLoader.class);
    }
}

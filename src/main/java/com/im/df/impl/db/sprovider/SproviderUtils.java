/*
 * Builds and secures the Spring application context behind a database schema.
 * readApplicationContext loads the fixed context files plus any extras, resolves placeholders from
 * the connection properties, refreshes the context, creates the metadata database artifacts, then
 * adds security definitions from the configuration stored for the schema or from an anonymous
 * template. makeAnonymousLogin later authenticates an anonymous "admin" token through beans of
 * that context. The remaining helpers decide role licensing and read boolean and show-option
 * connection properties.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.Roles;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.AuthenticationInterceptor;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParserDelegate;
import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public final class SproviderUtils {
    private static final Logger LOGGER = Logger.getLogger(SproviderUtils.class.getName());
    
    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private SproviderUtils() {
    }
    
    /**
     * Reads the application context from the specified properties. If needed
     * it inserts the metadata descriptor tables of the schema to the DB
     * specified with the properties.
     * 
     * @param props The DB connection properties.
     * @param env The progress info is written here.
     * @param additionalContexts The names of addition context descriptors that
     * need to be loaded.
     * @return The generated application context.
     */
    public static ApplicationContext readApplicationContext(
        final Properties props, DFEnvironmentRO env, String[] additionalContexts
    ) {
        // Null if the properties lack "schema.id"; the value is used twice in the security lookup
        // below.
        final String id = props.getProperty("schema.id");
        
        // Registered as a post-processor, so placeholders in the bean definitions are replaced
        // from props during refresh, before beans are created.
        PropertyPlaceholderConfigurer ppc = new PropertyPlaceholderConfigurer();
        ppc.setProperties(props);
        
        final GenericApplicationContext applicationContext = new GenericApplicationContext();
        final XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
        // Shared files load first, then the local-mode files, then any additional contexts.
        xmlReader.loadBeanDefinitions(SpringContextConfigurations.getContextFiles());
        if(additionalContexts != null) {
            xmlReader.loadBeanDefinitions(additionalContexts);
        }
        // Bean classes resolve through the class loader found in the global Lookup.
        applicationContext.setClassLoader(Lookup.getDefault().lookup(ClassLoader.class));
        applicationContext.addBeanFactoryPostProcessor(ppc);
        // Refresh must come after the post-processor is added; the databasePlatform bean fetched
        // next only exists afterwards.
        applicationContext.refresh();

        DatabasePlatform platform = applicationContext.getBean(
            "databasePlatform", DatabasePlatform.class);
        IjcMetadataDao dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        dao.createDatabaseArtifacts();
        
        // Попытка получения security конфигурации для базы
        String[] config = dao.getSecurityInfo(id, id, "SECURITY_CONFIGURATION");
        // A null or empty answer selects the anonymous template; otherwise only the first entry is
        // used.
        if ((config == null) || (config.length == 0)) {
            readSecurityCtx((GenericApplicationContext)applicationContext, null);
        } else {
            readSecurityCtx((GenericApplicationContext)applicationContext, config[0]);
        }

        return applicationContext;
    }

    
    private static void readSecurityCtx(GenericApplicationContext ctx, String securityConfig) {
        // Stays false when there is no configuration, on a non-parse definition error or on an
        // encoding error, and each of these falls back to the anonymous template.
        boolean success = false;
        if(securityConfig != null) {
            final XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
            try {
                // The custom reader translates bean class names; the compatibility file loads
                // before the stored configuration, which is read as UTF-8 bytes.
                xmlReader.setDocumentReaderClass(SproviderUtils.SecurityConfigReader.class);
                xmlReader.loadBeanDefinitions("classpath*:/META-INF/spring/applicationContext-security-compatibility.xml");
                xmlReader.loadBeanDefinitions(new ByteArrayResource(securityConfig.getBytes("UTF-8")));
                success = true;
            } catch (BeanDefinitionStoreException ex) {
                LOGGER.log(Level.INFO, "Error when reading security context", ex);
                // Malformed XML aborts with a RuntimeException; any other definition error is only
                // logged and leads to the fallback.
                if(ex.getCause() instanceof SAXParseException) {
                    throw new RuntimeException(ex.getCause());
                }
            } catch (UnsupportedEncodingException ex) {
                // The platform always supports UTF-8, so this branch is not expected to run.
                LOGGER.log(Level.INFO, "Error when reading security context", ex);
            }
        }
        if(!success) {
            final XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
            xmlReader.loadBeanDefinitions(new ClassPathResource("META-INF/spring/anonymous-security-template.xml"));
        } 
        // Needs a ProviderManager bean named authenticationManager from whichever security
        // definitions were loaded; getBean creates it on demand, because these definitions were
        // added after refresh.
        ProviderManager pm = ctx.getBean("authenticationManager", ProviderManager.class);
        if(pm != null) {
            //By default -- true. Set to UNSAFE to false.
            pm.setEraseCredentialsAfterAuthentication(false);
        }
    }
    
    /**
     * Needs a context from readApplicationContext that defines databasePlatform,
     * authenticationManager, authenticationInterceptor and userLoginService.
     */
    public static void makeAnonymousLogin(BeanFactory ctx) {
        DatabasePlatform platform = ctx.getBean("databasePlatform", DatabasePlatform.class);
        IjcMetadataDao dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
            
        // The anonymous token gets every authority known to the metadata DAO, with "admin" as its
        // principal.
        Set<GrantedAuthority> authorities = dao.getAuthorities().keySet();
        Authentication auth = new AnonymousAuthenticationToken("anon_auth", "admin", authorities);
        
        ProviderManager pm = ctx.getBean("authenticationManager", ProviderManager.class);
        AuthenticationInterceptor authIntercept = ctx.getBean("authenticationInterceptor", AuthenticationInterceptor.class);
        // The authenticated result goes to the interceptor before the login service is told the
        // identity and logs in.
        Authentication authenticated = pm.authenticate(auth);
        authIntercept.setAuthentication(authenticated);
        IJCUserLoginServiceEx loginServiceImpl = ctx.getBean("userLoginService", IJCUserLoginServiceEx.class);
        loginServiceImpl.injectWhoAmI("admin", authorities.toArray(new GrantedAuthority[authorities.size()]));
        loginServiceImpl.loginMe();
    }
    
    static boolean containsRole(Authentication authentication, GrantedAuthority role) {
        final Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        // Membership relies on GrantedAuthority equals through Collection.contains.
        return authorities.contains(role);
    }
    
    public static boolean isRoleLicensed(GrantedAuthority role) {
        // With an IJC license every role is allowed; otherwise the decision falls back to
        // isLicensedFor.
        if(IJCLicenses.hasIJCLicense()) {
            return true;
        }
        LOGGER.log(Level.INFO, "Not explicitly licensed for role: {0}", role);
        return isLicensedFor(role);
    }
    
    /**
     * Every role except ADMIN and EDIT_SCHEMA passes, so ADMIN gives false and any other role
     * gives true.
     */
    @VisibleForTesting
    static boolean isLicensedFor(GrantedAuthority role) {
        // Hack. Think about properly solving the issue.
        return !role.equals(Roles.ADMIN) && !role.equals(Roles.EDIT_SCHEMA);
    }
    
    public static boolean isTrue(Properties props, String p) {
        String value = props.getProperty(p);
        // Case-insensitive: "TRUE" gives true, while a missing value or "yes" gives false.
        return value != null && value.equalsIgnoreCase(Boolean.TRUE.toString());
    }
    
    static DBImplSchemaProvider.ShowOpts getShowOptions(Properties props, ConnectType type) {
        // The property name depends on the connect type, and a missing value defaults to DEFAULT.
        String value = props.getProperty(type.getShowOptionsPropName(), 
                                         DBImplSchemaProvider.ShowOpts.DEFAULT.toString());
        // Upper-casing lets "always" match ALWAYS; an unknown value such as "sometimes" makes
        // valueOf throw, and that case becomes DEFAULT.
        value = value.toUpperCase();
        try {
            return DBImplSchemaProvider.ShowOpts.valueOf(value);
        } catch(IllegalArgumentException exc) {
            return DBImplSchemaProvider.ShowOpts.DEFAULT;
        }
    }
    
    static boolean showUserPassOptions(Properties props, ConnectType type, boolean defaultValue) {
        DBImplSchemaProvider.ShowOpts showOptsProp = getShowOptions(props, type);
        // ALWAYS forces true and NEVER forces false; DEFAULT and any other value return the
        // caller's defaultValue.
        switch(showOptsProp) {
        case ALWAYS:
            return true;
        case NEVER:
            return false;
        default:
            return defaultValue;
        }
    }

    
    /**
     * Document reader used only for the stored security configuration; its delegate rewrites each
     * bean class name through NetBeans class-name translation before creating the definition.
     */
    private static final class SecurityConfigReader extends DefaultBeanDefinitionDocumentReader {

        public SecurityConfigReader() {
            super();
        }

        @Override
        protected BeanDefinitionParserDelegate createDelegate(
                XmlReaderContext readerContext, Element root, BeanDefinitionParserDelegate parentDelegate) {

            return new BeanDefinitionParserDelegate(readerContext) {

                @Override
                protected AbstractBeanDefinition createBeanDefinition(String className, String parentName) throws ClassNotFoundException {
                    // Null class names pass through untouched, and a change is logged only when
                    // translation changed the name.
                    if (className != null) {
                        String newClassName = Utilities.translate(className);
                        if (!className.equals(newClassName)) {
                            LOGGER.log(Level.INFO, "Translating bean class: {0} -> {1}", new Object[]{className, newClassName});
                            className = newClassName;
                        }
                    }
                    return super.createBeanDefinition(className, parentName);
                }
            };
        }

    }
}

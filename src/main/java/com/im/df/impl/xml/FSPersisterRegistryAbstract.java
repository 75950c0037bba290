package com.im.df.impl.xml;

import com.im.df.api.util.xml.IJCPersister;
import com.im.df.api.util.xml.PersisterRegistry;

import java.io.IOException;

import org.openide.filesystems.FileObject;

/**
 * SPI Factory implementation based on the file system.
 */
public abstract class FSPersisterRegistryAbstract extends PersisterRegistry {
  //~ Static fields/initializers ---------------------------------------------

  private static final String INVALID_CHARS_REGEX = "[^-0-9A-Za-z_]";
  private static final String PATH_XML_FACTORIES = "IJC/persistence";
  private static final String PATH_XML_CLASSES = PATH_XML_FACTORIES
      + "/classes";

  /**
   * Arrays and enums share one definition each. Mangled class names never contain brackets, so
   * these names cannot collide with them.
   */
  private static final String ARRAY_FACTORY_NAME = "[array]";
  private static final String ENUM_FACTORY_NAME = "[enum]";

  //~ Methods ----------------------------------------------------------------

  /**
   * Get the full path to the root folder containing the Persister
   * Factories.
   *
   * @return A directory in the file system.
   */
  protected String getPathXmlFactories() {
    return PATH_XML_FACTORIES;
  }

  /**
   * Get the full path to the folder containing the Persister classes.
   *
   * @return A directory in the file system.
   */
  protected String getPathXmlClasses() {
    return PATH_XML_CLASSES;
  }

  /**
   * The xmlns folder sits under the factories root, so it follows any override of
   * getPathXmlFactories.
   */
  private String getPathXmlNames() {
    return getPathXmlFactories() + "/xmlns";
  }


  /**
   * Returns instance based on resource definition file
   * <code>[ClassName].instance</code>, or the shared array or enum
   * definition for array and enum classes.
   * @param specificClass class/interface name of required persister
   *
   * @exception                   IOException on unsuccessful instantiation of
   *      persister. Returns null if no currently registered persister
   *      can handle the required interface
   */
  @Override
  public IJCPersister getPersisterByClass(Class specificClass)
    throws IOException
  {
    // isEnum() is false for the class of an enum constant that has a body, so such classes fall
    // through to the lookup by class name.
    if (specificClass.isArray()) {
      return getFactory(ARRAY_FACTORY_NAME);
    } else if (specificClass.isEnum()) {
      return getFactory(ENUM_FACTORY_NAME);
    } else {
      // Every character outside letters, digits, '-' and '_' becomes '_'. For example,
      // java.awt.Font looks up java_awt_Font.instance and a.B$C looks up a_B_C.instance.
      String objName = specificClass.getName().replaceAll(INVALID_CHARS_REGEX,
                                                        "_");
      return getFactory(objName);
    }
  }

  private IJCPersister getFactory(String objName)
    throws IOException {
    FileObject fo = getConfigFile(getPathXmlClasses(), objName, "instance");

    // A missing definition is null rather than an error; callers treat it as "no persister for
    // this class".
    if (fo == null) {
      return null;
    } else {
      return getIjcPersister(fo);
    }
  }

  private IJCPersister getIjcPersister(FileObject fo)
                                throws IOException {
    // Any failure while loading or initializing the persister is rethrown as an IOException with
    // the original cause.
    try {
      IJCPersister sf = FSPersisterFactory.create(fo);
      sf.setPersisterRegistry (this);

      return sf;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Finds a definition file under the given root folder.
   *
   * @param rootPath path of the root folder
   * @param relPath path relative to the root folder
   * @param extension file extension to append, or null
   * @return resource found under given path or null
   */
  protected abstract FileObject getConfigFile(String rootPath, String relPath,
                                     String extension);

  /**
   * Returns instance based on resource definition file communicating in
   * "xmlns" namespace.
   *
   * @param tagName tag name describing persister
   * @param nsName namespace name describing persister
   *
   * @exception                   IOException on unsuccessful instantiation of
   *      persister. Returns null if no currently registered persister
   *      can handle the required namespace.
   */
  @Override
  public IJCPersister getPersisterByName (String tagName, String nsName)
                            throws IOException
  {
    // A null namespace is treated as the empty one.
    if (nsName == null) {
      nsName = "";
    }

    nsName = nsName.replaceAll(INVALID_CHARS_REGEX, "_");

    FileObject reg = getConfigFile(getPathXmlNames(), nsName + "/"
                                        + tagName, "instance");

    // A folder at the definition path is rejected with an exception rather than reported as no
    // persister.
    if (reg != null && reg.isFolder()) {
      throw new UnsupportedOperationException();
    }
    if (reg == null) {
      return null;
    } else {
      return getIjcPersister(reg);
    }
  }


}

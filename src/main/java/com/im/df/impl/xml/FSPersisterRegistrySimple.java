package com.im.df.impl.xml;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.XMLFileSystem;
import org.xml.sax.SAXException;

/** Factory reading a static persister definition layer instead of a user layer. */
public class FSPersisterRegistrySimple extends FSPersisterRegistryAbstract {
  //~ Static fields/initializers ---------------------------------------------
    private static final Logger LOG = Logger.getLogger(FSPersisterRegistrySimple.class.getName());

  private final XMLFileSystem fs;
  //~ Constructors -----------------------------------------------------------

  public FSPersisterRegistrySimple() {
      // All definitions come from the persisterfs.xml resource on this class's class loader.
      URL resource = getClass().getClassLoader().getResource("com/im/df/resources/persisterfs.xml");
      XMLFileSystem xmlFs = null;
      try {
          xmlFs = new XMLFileSystem(resource);
      } catch (SAXException e) {
          // A parse failure is only logged. fs is then null and getConfigFile cannot be used.
          LOG.log(Level.SEVERE, "Error during initialization of xml fs", e);
      }
      fs = xmlFs;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Finds a definition file in the static XML file system.
   *
   * @param rootPath path of the root folder
   * @param relPath path relative to the root folder
   * @param extension file extension to append, or null
   * @return resource found under given path or null
   */
  @Override
  protected FileObject getConfigFile(String rootPath, String relPath, String extension) {
      // Returns null when the root folder is absent. The extension is appended with a dot, e.g.
      // ("IJC/persistence/classes", "java_awt_Font", "instance") gives java_awt_Font.instance
      // under that root.
      FileObject rootFo = fs.getRoot().getFileObject(rootPath);
      if (rootFo != null) {
          if (extension != null) {
              relPath = relPath + '.' + extension;
          }
          return rootFo.getFileObject(relPath);
      }
      return null;
  }
}

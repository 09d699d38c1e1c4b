package welroren.secsignerext;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import welroren.secsignersigg.SecSignerConstants;

/**
 * I/O related functions that work with both, files and URLs.
 */
public class FileAndUrlIo extends IoBase {
	
	public static final String writeFile(String path, byte[] content)
		throws IOException {
		return writeFile(path, content, null);
	}
	  
	public static final String writeFile(String path, byte[] content, Component windowContainer)
		throws IOException {
		File file = new File(path);
		return writeFile(file, content, windowContainer);
	}
	
	public static final String writeFile(File file, byte[] content)
		throws IOException {
		return writeFile(file, content, null);
	}
	  
	public static final String writeFile(File file, byte[] content, Component windowContainer)
		throws IOException {
		if (null == file) {
			throw new IOException("Could not write data to file: No file (name) provided.");
		}
		if (null == content) {
			throw new IOException("Could not write file '"+file.getAbsolutePath()+"': No content provided.");
		}
		File f = file;
		if ((null != windowContainer)&&(file.exists())) {
			JFileChooser fc = new JFileChooser();
			String sMsg = StringUtil.replace(f.getName(), "\n", " "); 
			fc.setDialogTitle(Messages.format(90000064,sMsg));
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setSelectedFile(f);
			final int rc = fc.showSaveDialog(windowContainer);
			if (rc != JFileChooser.APPROVE_OPTION) {
				throw new IOException("Write to file "+file.getAbsolutePath()+" canceled by user.");
			}
			f = fc.getSelectedFile();
		}
		FileOutputStream out = new FileOutputStream(f);
		try {
	 	out.write(content); 
	 	out.flush();
		} finally {
	 	out.close();
		}
	 	Log.info("Wrote file '"+file.getAbsolutePath()+"' with "+content.length+" bytes.");
	 	return f.getName();
	}
	
	/** Find a named file in the classpath and return it's parent directory.
	 * 
	 * @param name is the name of the classpath entry, i.e. the .jar file name or the directory name, e.g. classes12.zip.
	 * @return the parent directory containing the class path entry matching the name.
	 * @throws IOException if the class path file could not be found
	 */
	public final File findClassPathDir(String name) throws IOException {
		String classpath = System.getProperty("java.class.path");
    String pathSeparator = System.getProperty("path.separator");
    if (null == pathSeparator) pathSeparator = ";";
    StringTokenizer st = new StringTokenizer(classpath, pathSeparator);
    while (st.hasMoreTokens()) {
    	String entry = st.nextToken();
    	if (entry.endsWith(name)) {
    		File file = new File(entry);
    		return new File(file.getAbsolutePath()).getParentFile();
    	}
    }
    // No matching class path entry found.
    //
    // check OSGI classloader
    try {
    	ClassLoader cl = this.getClass().getClassLoader();
    	Method getClasspathManager = cl.getClass().getMethod("getClasspathManager", (Class[])null);
    	Object classpathManager = getClasspathManager.invoke(cl, (Object[])null);
    	if (null==classpathManager) {
    		throw new IOException("OSGI class path manager is null");
    	}
    	Method getHostClasspathEntries = classpathManager.getClass().getMethod("getHostClasspathEntries", (Class[])null);
    	Object[] hostClassPathEntries = (Object[])getHostClasspathEntries.invoke(classpathManager, (Object[])null);
    	if ((null==hostClassPathEntries)||(hostClassPathEntries.length<1)) {
    		throw new IOException("OSGI class path entries are null");
    	}
    	Method getBundleFile = hostClassPathEntries[0].getClass().getMethod("getBundleFile", (Class[])null);
    	Method getBaseFile = getBundleFile.getReturnType().getMethod("getBaseFile", (Class[])null);
    	for (int i=0; i<hostClassPathEntries.length; i++) {
    		Object bundleFile = getBundleFile.invoke(hostClassPathEntries[i], (Object[])null);
    		if (null==bundleFile) {
    			throw new IOException("OSGI bundle file is null");
    		}
    		File fBaseFile = (File)getBaseFile.invoke(bundleFile, (Object[])null);
    		if (fBaseFile.getName().equalsIgnoreCase(name)) {
    			return fBaseFile.getParentFile();
    		}
    	}
    	// no match found
    	
    } catch (Exception ex) {
    	Log.warn("Search for '"+name+"' in possible OSGi class path failed: "+ex.getMessage());
    }
    throw new IOException("Unable to find '"+name+"' in classpath '"+classpath);
	}
	
	  
	  public static void appendFile(File file, byte[] bytes)
	    throws IOException {
	  	FileOutputStream out = new FileOutputStream(file, true);
	  	try {
	  	out.write(bytes);
	  	} finally {
	  	out.close();
	  	}
	  }
	  
	  /** Reads data from an InputStream after opening an URLConnection based on
	   * a base and a relative URL in urlParameter.
	   * 
	   * @param appletBase is the URL object of the applet base, i.e. the 
	   * normal code base for an 
	   * applet. It needs to point to a directory place that can later be used
	   * for creating URLs with relative paths in the parameter file.
	   * @param urlParameter the relative (file) URL to the resource that shall be read, e.g. 
	   * "myicon.gif", or "../myicon.gif", or even just "myicon.gif?method=load&param=myparam".
	   * @param allowUserInteraction is passed to URLConnection.setAllowUserInteraction() when the
	   * resource is read from a URL.
	   * @param searchClassLoaders whether to look up the resource through the class loaders as well.
	   * @return the binary content along with the charset and file name sent by the server, if any.
	   * @throws IOException when the binary content could not be read.
	   */
	  public BodyContent readResource(URL appletBase, String urlParameter, boolean allowUserInteraction, boolean searchClassLoaders) throws IOException {
	  	if (null == urlParameter) {
	  		throw new IOException("Cannot read URL: No file name provided.");
	  	}
		  ByteArrayOutputStream bout = new ByteArrayOutputStream();
		  String charset = null;
		  String contentFilename = null;
		  InputStream in = null;
		  URL target = null;
		  // Try to detect whether this is a file URL and then directly open a file
		  try {
			  AppletNavigator nav = new AppletNavigator(urlParameter);
			  String sProtocol = nav.getProtocol();
			  if ((null != sProtocol)&&(sProtocol.equalsIgnoreCase("file"))) {
				  String filePath = nav.getPath();
				  Log.debug("Load file from file URL. Path="+filePath);
				  in = new FileInputStream(filePath);
			  }
		  } catch (Exception ignore) {}
		  // Try loading as resource, might be inside the jar package.
		  if ((searchClassLoaders)&&(null == in)) {
			  ClassLoader cl = this.getClass().getClassLoader();
			  try {
				  in = cl.getResourceAsStream(urlParameter);
          if(in!=null)Log.debug("Load file from class path as resource "+urlParameter);
			  } catch (Exception failed) {
				  Log.error("Loading "+urlParameter+" from class loader as resource failed: "+failed.getMessage());
				  Log.exception(failed);
			  }
		  }
		  if ((searchClassLoaders)&&(null == in)) {
			  // try loading from the context class loader as well
			  ClassLoader cl = Thread.currentThread().getContextClassLoader();
			  if (null==cl) {
  				Log.warn("Context class loader is null when trying to read file \""+urlParameter+"\" from the code base.");
			  } else {
				  try {
					  in = cl.getResourceAsStream(urlParameter);
	          if(in!=null)Log.debug("Load file from context class loader as resource "+urlParameter);
				  } catch (Exception failed) {
					  Log.error("Loading "+urlParameter+" from context class loader as resource failed: "+failed.getMessage());
					  Log.exception(failed);
				  }
			  }
		  }
		  if ((searchClassLoaders)&&(null == in)) {
			  // Try loading as shared resource in URLClassLoader
				ClassLoader m_ResourceLoader = this.getClass().getClassLoader();
			  if (m_ResourceLoader instanceof URLClassLoader) {
					URLClassLoader ucl = (URLClassLoader)m_ResourceLoader;
					URL[] rl = ucl.getURLs();
					for (int i=0; i<rl.length; i++) {
						URL u = rl[i];
						String sp = u.getPath();
						if (sp.endsWith('/'+urlParameter)) {
							target = u;
							Log.debug("Loading "+urlParameter+" from URLClassLoader");
							break;
						}
					}
			  }
		  }
		  if (null == in) {
	  		// Try loading from code base as absolute URL
			  if (null == target) {
				  target = new URL(appletBase, urlParameter);
			  }
				URLConnection con = target.openConnection(); 
				con.setUseCaches(true);
				con.setAllowUserInteraction(allowUserInteraction);
				Log.debug("Load file from URL: "+target.toExternalForm());
				in = con.getInputStream();
		    charset = HttpMessage.parseCharset(con.getContentType());
		    Log.debug("HTTP server charset="+charset);
		    contentFilename = HttpMessage.parseFileName(con.getHeaderField("Content-Disposition"));
		    Log.debug("HTTP server suggested filename="+contentFilename);
	  	}
		  try {
		  StreamUtil.copy(in, bout);
		  } finally {
		  if (null != in) {
		  	in.close();
		  	bout.close();
		  }
		  }
		  return new BodyContent(bout.toByteArray(), charset, contentFilename);
	  }
	  
	  public InputStream openStream(URL appletBase, String urlParameter) throws IOException {
	  	return openStream(appletBase, urlParameter, true);
	  }
	  
	  public InputStream openStream(URL appletBase, String urlParameter, boolean allowUserInteraction) throws IOException { 
	  	if (null == urlParameter) {
	  		throw new IOException("Cannot read URL: No file name provided.");
	  	}
		  ByteArrayOutputStream bout = new ByteArrayOutputStream();
		  String charset = null;
		  String contentFilename = null;
		  InputStream in = null;
		  // Try to detect whether this is a file URL and then directly open a file
		  try {
			  AppletNavigator nav = new AppletNavigator(urlParameter);
			  String sProtocol = nav.getProtocol();
			  if ((null != sProtocol)&&(sProtocol.equalsIgnoreCase("file"))) {
				  String filePath = nav.getPath();
				  Log.debug("FileInputStream from file URL. Path="+filePath);
				  in = new FileInputStream(filePath);
			  }
		  } catch (Exception ignore) {
		  	// Try loading as resource, might be inside the jar package.
			  ClassLoader cl = this.getClass().getClassLoader();
			  try {
				  Log.debug("InputStream from class path "+urlParameter);
				  in = cl.getResourceAsStream(urlParameter);
			  } catch (Exception failed) {}
		  }
		  if (null == in) {
	  		// Try loading from code base as absolute URL
			  URL target = new URL(appletBase, urlParameter);
				URLConnection con = target.openConnection(); 
				con.setUseCaches(true);
				con.setAllowUserInteraction(allowUserInteraction);
				Log.debug("Load file from URL: "+target.toExternalForm());
				in = con.getInputStream();
		    charset = HttpMessage.parseCharset(con.getContentType());
		    Log.debug("HTTP server charset="+charset);
		    contentFilename = HttpMessage.parseFileName(con.getHeaderField("Content-Disposition"));
		    Log.debug("HTTP server suggested filename="+contentFilename);
	  	}
		  return in;
	  }
	  
	  public static byte[] postBytes(String sURL, byte[] in) throws IOException, MalformedURLException { 
	  	Log.debug("POST "+in.length+" bytes to "+sURL);
	  	URL target = new URL(sURL);
			URLConnection c = target.openConnection(); 
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			c.setAllowUserInteraction(true);
			OutputStream out = c.getOutputStream();
			out.write(in);
			out.close();
	  	InputStream is = c.getInputStream(); 
		  ByteArrayOutputStream bout = new ByteArrayOutputStream();
		  StreamUtil.copy(is, bout);
		  byte[] result = bout.toByteArray();
		  is.close();
		  Log.debug("POST finished");
	  	return result;
	  }
	  
	  public static byte[] postForm(String sURL, Hashtable parameter, String sCharset) throws IOException, MalformedURLException { 
			Log.debug("POST "+(parameter!=null?parameter.size():0)+" values to "+sURL);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
	  	PrintWriter writer = new PrintWriter(bout);
	  	if (null != parameter) {
		  	Enumeration keys = parameter.keys();
		  	boolean isFirst = true;
		  	while (keys.hasMoreElements()) {
		  		String sParamName = (String)keys.nextElement();
		  		Object pv = parameter.get(sParamName);
		  		int len;
		  		String paramValue = null;
					byte[] bValue = null;
		  		if (pv instanceof String) {
			  		paramValue = (String)pv;
			  		len = paramValue.length();
		  		} else {
		  			bValue = (byte[])pv;
		  			len = bValue.length;
		  		}
		  		Log.debug("POST encoding value "+sParamName+" with "+len+" characters or bytes.");
			  	if (isFirst) {
			  		writer.print(sParamName+"=");
			  		isFirst = false;
			  	} else {
			  		writer.print("&"+sParamName+"=");
			  	}
			  	if (len>500000) {
			  		if (null == paramValue) {
			  			int pos = 0;
			  			while (pos < len) {
						  		int MAX_CHUNK_LENGTH = 1024;
						  		int clen = Math.min(len-pos, MAX_CHUNK_LENGTH);
						  		while ((clen > MAX_CHUNK_LENGTH-3) && (pos+clen < len) && ((bValue[pos+clen] & 0xC0) == 0x80)) {
						  			clen--; // a chunk ends before a UTF-8 continuation byte, not within a character
						  		}
						  		String sEncoded = null;
				  			if (sCharset==null) {
					  			sEncoded = URLEncoder.encode(new String(bValue, pos, clen, "utf-8"));
				  			} else {
					  			sEncoded = URLEncoder.encode(new String(bValue, pos, clen, "utf-8"), sCharset);
				  			}
					  		writer.print(sEncoded);
				  			pos += clen;
			  			}
			  		} else {
			  			int pos = 0;
			  			while (pos < len) {
						  		int MAX_CHUNK_LENGTH = 1024;
						  		int clen = Math.min(len-pos, MAX_CHUNK_LENGTH);
						  		if ((pos+clen < len) && Character.isHighSurrogate(paramValue.charAt(pos+clen-1))) {
						  			clen--; // a chunk does not split a surrogate pair
						  		}
						  		String sPv = paramValue.substring(pos, pos+clen);
						  		String sEncoded = null;
				  			if (sCharset == null) {
					  			sEncoded = URLEncoder.encode(sPv);
				  			} else {
					  			sEncoded = URLEncoder.encode(sPv, sCharset);
				  			}
					  		writer.print(sEncoded);
				  			pos += clen;
			  			}
			  		}
			  	} else {
			  		String sParamData = paramValue!=null ? paramValue : new String(bValue, "utf-8");
			  		writer.print(null == sCharset ? URLEncoder.encode(sParamData) : URLEncoder.encode(sParamData, sCharset));
			  	}
		  	}
	  	}
	  	writer.flush();
	  	writer.close();
	  	
	  	return FileAndUrlIo.postBytes(sURL, bout.toByteArray());
	  }
	  
	  /**Try to detect the type of document presented in the data.
	   * 
	   * @param data the data to analyse.
	   * @param sURL the source URL of the data, if available.
	   * @return detected data type, e.g. xml, pdf, zip, image, plain text or
	   * binary.
	   */
	  public static Integer detectDataType(byte[] data, String sURL, String sFilename) {
	  	Integer result = SecSignerConstants.SIGNDATATYPE_BINARY;
	  	if (StringUtil.isXml(data, sURL)) {
	  		result = SecSignerConstants.SIGNDATATYPE_XML;
	  	} else if (StringUtil.isHtml(data, sURL)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_HTML;
	  	} else if (StringUtil.isRtf(data, sURL)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_RTF;
	  	} else if (StringUtil.isPdf(data)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_PDF;
	  	} else if (StringUtil.isZip(data)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_ZIP;
	  	} else if (ImageDetector.isImage(data)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_IMAGE;
	  	} else if (StringUtil.isPlainText(data, sURL)) {
	  		result =  SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
	  	}  	
	  	return result;
	  }
	}

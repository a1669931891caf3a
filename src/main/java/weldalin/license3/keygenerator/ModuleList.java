/*
 * Builds a distribution folder and a license key from a set of module descriptions. The
 * constructor scans a modules folder under the given path for .ini and .xml files in file-name
 * order and wraps each one in an IniModuleItem or an XmlModuleItem. It then reads a compressed
 * tree file that holds table limits. prepareDistrib merges the libraries, templates and copy
 * entries of the chosen modules into shared lists, and puts those of the other modules into delete
 * lists. createDistrib, createTree and writeKey read those lists, so prepareDistrib, and
 * setOutPath for the first two, must run before them.
 */
package weldalin.license3.keygenerator;

import weldalin.license3.LicenseData;
import weldalin.license3.keygenerator.dao.LicensesDAO;

import and.swing.DefaultErrorHandler;
import and.util.Compress;
import and.util.Utilities;
import and.util.xml.XMLCoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ini4j.Ini;
import org.ini4j.IniHandler;
import org.ini4j.IniParser;
import org.ini4j.InvalidIniFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ModuleList {
	/**
	 * Charset used both to read and to rewrite the .ini module files, so text round-trips in
	 * Cp1251.
	 */
	private static final Charset CHARSET = Charset.forName("Cp1251"); //$NON-NLS-1$
	public static final String LOG_FILE_NAME = "keygen.log"; //$NON-NLS-1$
	
	/**
	 * One module description. equals and hashCode go by name only, while compareTo goes by file
	 * name or title, so a TreeSet of items treats two items with the same file name as one, even
	 * when their names differ.
	 */
	public static abstract class ModuleItem implements Comparable<ModuleItem>{
		protected Date expire;
		protected String title;
		protected String name;
		protected File file;
		/**
		 * Read directly by getDllList as well as through isSelected.
		 */
		private boolean selected;
		
		public String getName(){
			return name;
		}
		
		/**
		 * Only XmlModuleItem overrides this; a disabled item adds no task name to getNameSet and
		 * is left out of the applications list in writeKey.
		 */
		public boolean isDisableTask(){
			return false;
		}
		
		/**
		 * Base version: a one-element set holding getName(), which may be null.
		 */
		public Set<String> getNameSet(){
			Set<String> names = new HashSet<String>();
			names.add(getName());
			return names;
		}
		

		public String getNames(){
			return getName();
		}

		/**
		 * Returns null rather than an empty set, so every caller checks for null before iterating.
		 */
		public Set<XmlModuleItem> getImports(){
			return null;
		}
		
		public String getTitle(){return title;}
		public Date getExpire(){return expire;}
		public void setExpire(Date expire){this.expire = expire;}
		public boolean isSelected(){return selected;}
		public void setSelected(boolean value){selected = value;}
		
		@Override
		public String toString(){
			return title;
		}
		
		public abstract void save() throws IOException;
		public abstract ArrayList<DllItem> getDllItems();
		public abstract Set<CopyItem> getCopyItems();
		public abstract Set<String> getTemplates();

		/**
		 * Hash uses only name, matching equals; a null name hashes as 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		/**
		 * Two items are equal only when they have the same runtime class and the same name, so an
		 * ini item and an xml item with the same name are not equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ModuleItem other = (ModuleItem) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		/**
		 * Orders items in TreeSets. When both items have files, only the bare file names are
		 * compared, not the folders; otherwise the titles decide, and both titles must then be
		 * non-null.
		 */
		@Override
		public int compareTo(ModuleItem o) {
			if(file != null && o.file != null){
				return file.getName().compareTo(o.file.getName());
			}
			return title.compareTo(o.title);
		}
	}
	
	/**
	 * Module described by an XML file whose root element carries the attributes task (the name),
	 * name (the title), check and expire. Each import element pulls in a sibling file as a child
	 * module, and the lazy getters merge the child's libraries, copy items and templates into
	 * their own cached results.
	 */
	public static class XmlModuleItem extends ModuleItem{
		private ArrayList<DllItem> libraryList;
		private Set<CopyItem> copyList;
		private Element moduleElement;
		private Set<XmlModuleItem> imports;
		private Set<String> templateList;
		private boolean disableTask; 
		
		public XmlModuleItem(){}
		
		/**
		 * file is assigned before load because loadImports resolves imports relative to it; noTask
		 * marks the item as contributing no task name.
		 */
		public XmlModuleItem(File file, boolean noTask) throws IOException{
			this.file = file;
			disableTask = noTask;
			load(new FileInputStream(file));
		}

		@Override
		public boolean isDisableTask() {
			return disableTask;
		}

		@Override
		public Set<XmlModuleItem> getImports() {
			return imports;
		}
		
		/**
		 * Parses the whole stream and closes it in the finally block, even when parsing fails. A
		 * SAX error is rethrown as InvalidPropertiesFormatException so callers see one checked
		 * type.
		 */
		public void load(InputStream in) throws IOException, InvalidPropertiesFormatException{
			Document doc = null;
			try {
				try {
					doc = getLoadingDoc(in);
				} catch (SAXException saxe) {
					throw new InvalidPropertiesFormatException(saxe);
				}
				moduleElement = (Element) doc.getChildNodes().item(0);
				name = moduleElement.getAttribute("task"); //$NON-NLS-1$
				title = moduleElement.getAttribute("name"); //$NON-NLS-1$
				// A DOM attribute that is missing reads as an empty string, so parseBoolean makes
				// a module without check unselected.
				setSelected(Boolean.parseBoolean(moduleElement.getAttribute("check"))); //$NON-NLS-1$
				String expireValue = moduleElement.getAttribute("expire"); //$NON-NLS-1$
				// expire is stored as milliseconds; an empty value leaves expire null.
				if(expireValue != null && expireValue.length() > 0){
					expire = new Date(Long.parseLong(expireValue));
				}
				// Runs after expire is read because every child copies this item's expire.
				loadImports();
			} finally {
				in.close();
			}
		}
		
		/**
		 * For each import element, looks through the files next to this module's file and takes
		 * the first whose name ends with the import's name, so "base.xml" also matches
		 * "mybase.xml", and the match depends on the order listFiles returns. Imports with no
		 * match are skipped without notice. A child is disabled when the import says noTask or
		 * this item is disabled, and the child loads its own imports in its constructor, so
		 * imports must not form a cycle.
		 */
		private void loadImports() throws IOException{
			// An item built by the no-argument constructor and fed through load has no file and
			// therefore no imports.
			if(file == null){
				return;
			}
			NodeList list = moduleElement.getElementsByTagName("import"); //$NON-NLS-1$
			if(list != null && list.getLength()>0){
				// TreeSet orders children by compareTo, so two imports that resolve to the same
				// file name collapse into one child.
				imports = new TreeSet<XmlModuleItem>();
				File[] files = file.getParentFile().listFiles();
				for (int i = 0; i < list.getLength(); i++) {
					Element node = (Element) list.item(i);
					String fileName = node.getAttribute("name"); //$NON-NLS-1$
					Boolean noTask = Boolean.parseBoolean(node.getAttribute("noTask")); //$NON-NLS-1$
					for(File f:files){
						if(f.getName().endsWith(fileName)){
							XmlModuleItem child = new XmlModuleItem(f, noTask || isDisableTask());
							child.setExpire(getExpire());
							imports.add(child);
							break;
						}
					}
				}
			}
		}
		
		/**
		 * Rereads the file from disk instead of reusing moduleElement, so only check and expire
		 * change and the rest of the file is written back as it is on disk. Transformer errors are
		 * shown to the user instead of being thrown.
		 */
		@Override
		public void save() throws IOException {
			Document doc = null;
			InputStream in = new FileInputStream(file);
			try {
				try {
					doc = getLoadingDoc(in);
				} catch (SAXException saxe) {
					throw new InvalidPropertiesFormatException(saxe);
				}
				moduleElement = (Element) doc.getChildNodes().item(0);
			} finally {
				in.close();
			}
			moduleElement.setAttribute("check", ""+isSelected()); //$NON-NLS-1$ //$NON-NLS-2$
			// expire is kept only for a selected module with a date; otherwise the attribute is
			// removed, so an unselected module loses its stored expiry.
			if(isSelected() && expire != null){
				moduleElement.setAttribute("expire", ""+expire.getTime()); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				moduleElement.removeAttribute("expire"); //$NON-NLS-1$
			}
	        DOMSource source = new DOMSource(doc);
	        FileOutputStream os = new FileOutputStream(file);
	        StreamResult result = new StreamResult(os);
	        TransformerFactory transFactory = TransformerFactory.newInstance();
			try {
		        Transformer transformer = transFactory.newTransformer();
				transformer.transform(source, result);
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
				DefaultErrorHandler.getInstance().showError("Ошибка записи модуля "+getTitle()); //$NON-NLS-1$
			} catch (TransformerException e) {
				e.printStackTrace();
				DefaultErrorHandler.getInstance().showError("Ошибка записи модуля "+getTitle()); //$NON-NLS-1$
			} finally {
				os.close();
			}
		}

		@Override
		public Set<CopyItem> getCopyItems() {
			if(copyList == null){
				copyList = new HashSet<CopyItem>();
				// <fileset dir="FMBAppLW"  includes="kernel.dll,*.dll,*.map,*.pdf,*.info" prefix="FMBAppLW/bpl"/>
				NodeList list = moduleElement.getElementsByTagName("fileset"); //$NON-NLS-1$
				for (int i = 0; i < list.getLength(); i++) {
					Element node = (Element) list.item(i);
					String dir = node.getAttribute("dir"); //$NON-NLS-1$
					if(dir == null){
						dir = ""; //$NON-NLS-1$
					} else if(dir.length() > 0 ){
						dir = dir + "/"; //$NON-NLS-1$
					}
					String dest = node.getAttribute("prefix"); //$NON-NLS-1$
					if(dest == null){
						dest = dir;
					} else if(dest.length() > 0 ){
						dest = dest + "/"; //$NON-NLS-1$
					}
					// A missing includes attribute is an empty string too, and then the whole folder
					// is taken.
					String files = node.getAttribute("includes"); //$NON-NLS-1$
					// Tokens are trimmed and empty tokens skipped, so "a.dll,,b.dll" yields two
					// items.
					if(files != null && files.length() > 0){
						StringTokenizer tokenizer = new StringTokenizer(files, ","); //$NON-NLS-1$
						while(tokenizer.hasMoreTokens()){
							String token = tokenizer.nextToken().trim();
							if(token.length() > 0){
								copyList.add(new CopyItem(dir+token, dest+token));
							}
						}
					} else {
						// With no includes and an empty dir, the fileset adds nothing.
						if(dir.length() > 0) copyList.add(new CopyItem(dir, dest));
					}
				}
				// Each child's items are added recursively, so items from nested imports reach the
				// parent as well.
				if(imports != null){
					for(XmlModuleItem module:imports){
						copyList.addAll(module.getCopyItems());
					}
				}
			}
			return copyList;
		}

		/**
		 * Built once, on first call. A List rather than a Set, so a dll named both here and in an
		 * import appears twice; addDllItem merges such entries later by name. The numbers
		 * attribute, such as "1;2;3", is parsed by DllItem.
		 */
		@Override
		public ArrayList<DllItem> getDllItems() {
			if(libraryList == null){
				libraryList = new ArrayList<DllItem>();
				NodeList list = moduleElement.getElementsByTagName("dll"); //$NON-NLS-1$
				if(list != null){
					for (int i = 0; i < list.getLength(); i++) {
						Element node = (Element) list.item(i);
						String dll = node.getAttribute("name"); //$NON-NLS-1$
						String numbers = node.getAttribute("numbers"); //$NON-NLS-1$
						libraryList.add(new DllItem(dll, numbers));
					}
				}
				if(imports != null){
					for(XmlModuleItem module:imports){
						libraryList.addAll(module.getDllItems());
					}
				}
			}
			return libraryList;
		}

		/**
		 * Built once, on first call. Template names come from the text of templates elements,
		 * split on ';', trimmed and lowercased, so "A.dot; b.DOT;" gives {"a.dot","b.dot"}. The
		 * templates of imports are merged in as well.
		 */
		@Override
		public Set<String> getTemplates() {
			if(templateList == null){
				templateList = new HashSet<String>();
				NodeList list = moduleElement.getElementsByTagName("templates"); //$NON-NLS-1$
				if(list != null){
					for (int i = 0; i < list.getLength(); i++) {
						Element node = (Element) list.item(i);
						String value = node.getTextContent();
						StringTokenizer tokenizer = new StringTokenizer(value, ";"); //$NON-NLS-1$
						while(tokenizer.hasMoreTokens()){
							String template = tokenizer.nextToken().trim();
							if(template.length() > 0){
								templateList.add(template.toLowerCase());
							}
						}
					}
				}
				if(imports != null){
					for(XmlModuleItem module:imports){
						templateList.addAll(module.getTemplates());
					}
				}
			}
			return templateList;
		}
		
		/**
		 * A disabled item returns an empty set even when it has imports, so a whole disabled
		 * subtree adds no names; otherwise it returns its own name plus the names of its enabled
		 * children, found recursively.
		 */
		@Override
		public Set<String> getNameSet(){
			Set<String> names = new HashSet<String>();
			if(disableTask){
				return names;
			}
			names.add(getName());
			if(imports != null){
				for (XmlModuleItem module : imports) {
					names.addAll(module.getNameSet());
				}
			} else {
				return names;
			}
			return names;
		}

		/**
		 * Joins the non-empty names with ';' and no trailing separator, for example "a;b". The
		 * order follows HashSet iteration and is not fixed.
		 */
		@Override
		public String getNames(){
			StringBuffer names = new StringBuffer();
			for(String member: getNameSet()){
				if(member != null && member.length() > 0){
					if(names.length() > 0){
						names.append(';');
					}
					names.append(member);
				}
			}
			return names.toString();
		}
	}
	
	/**
	 * Module described by an .ini file with the sections task, programs, templates and copy. The
	 * name is the file name without its extension, and imports are never used.
	 */
	public static class IniModuleItem extends ModuleItem{
		private static final String TASK_SECTION = "task"; //$NON-NLS-1$
		private static final String PROGRAMS_SECTION = "programs"; //$NON-NLS-1$
		private static final String TEMPLATE_SECTION = "templates"; //$NON-NLS-1$
		private static final String COPY_SECTION = "copy"; //$NON-NLS-1$
		private ArrayList<DllItem> libraryList;
		private Set<String> templateList;
		private Ini ini;
		private Set<CopyItem> copyList;
		
		public IniModuleItem(){}
		
		/**
		 * readFile fills title, expire and selection from the task section; name comes from the
		 * file name rather than from the file's contents.
		 */
		public IniModuleItem(File file) throws IOException{
			this.file = file;
			readFile();
			name = Utilities.changeFileExtension(Utilities.extractFileName(file.getName()), ""); //$NON-NLS-1$
		}

		/**
		 * Writes only when check or expire differs from what the task section holds. Example:
		 * selected, with a stored expire of "100" and a current one of 200, gives needWrite true.
		 * An unselected module leaves its stored expire as it is.
		 */
		@Override
		public void save() throws IOException{
			Ini.Section sec = getIni().get(TASK_SECTION);
			boolean needWrite = false;
			if(isSelected()){
				String old = sec.get("expire"); //$NON-NLS-1$
				if(getExpire() != null){
					// Compared before the put, since afterwards the section would always match.
					needWrite = !(""+getExpire().getTime()).equals(old); //$NON-NLS-1$
					sec.put("expire", ""+getExpire().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			String oldCheck = sec.get("check"); //$NON-NLS-1$
			String checkValue;
			if(isSelected()){
				checkValue = "1"; //$NON-NLS-1$
			} else {
				checkValue = "0"; //$NON-NLS-1$
			}
			if(!needWrite){
				needWrite = !checkValue.equals(oldCheck);
			}
			if(!needWrite){
				return;
			}
			sec.put("check", checkValue); //$NON-NLS-1$
			
			// The whole file is rewritten from the in-memory Ini in section order, as key=value
			// lines ending in CRLF with a blank line after each section, so the original layout
			// and comments are not kept.
			FileOutputStream out = new FileOutputStream(file);
			Writer pr = new OutputStreamWriter(out, CHARSET);
			try{
				for(Ini.Section sect : ini.values()){
					pr.write('[');
					pr.write(sect.getName());
					pr.write(']');
					pr.write("\r\n"); //$NON-NLS-1$
					for(Map.Entry<String, String> e : sect.entrySet()){
						pr.write(e.getKey());
						pr.write("="); //$NON-NLS-1$
						pr.write(e.getValue());
						pr.write("\r\n"); //$NON-NLS-1$
					}
					pr.write("\r\n"); //$NON-NLS-1$
				}
			} finally {
				pr.close();
			}

		}
		
		/**
		 * Created lazily as a MyIni, so loading always goes through MyIni.load.
		 */
		private Ini getIni(){
			if(ini == null){
				ini = new MyIni();
			}
			return ini;
		}
		
		/**
		 * The Ini is cleared first so that a reload leaves no stale options. The task section must
		 * exist, since it is used without a null check. Only a check value of "1" marks the module
		 * as selected.
		 */
		private void readFile() throws IOException{
			getIni().clear();
			FileInputStream stream = new FileInputStream(file);
			load(stream);
			Ini.Section sec = getIni().get(TASK_SECTION);
			title = sec.get("name"); //$NON-NLS-1$
			String expireValue = sec.get("expire"); //$NON-NLS-1$
			if(expireValue != null && expireValue.length() > 0){
				expire = new Date(Long.parseLong(expireValue));
			}
			
			String check = sec.get("check"); //$NON-NLS-1$
			setSelected(check != null && check.equals("1")); //$NON-NLS-1$
		}
		
		/**
		 * Closing the reader also closes the underlying stream, even if parsing fails.
		 */
		public void load(InputStream stream) throws IOException, InvalidIniFormatException{
			InputStreamReader input = new InputStreamReader(stream, CHARSET);
			try{
				getIni().load(input);
			} finally {
				input.close();
			}
		}
		
		/**
		 * Every key in programs is a library path and its value a number list; backslashes become
		 * slashes, so "bin\x.dll=1;2" gives DllItem("bin/x.dll","1;2"). A missing section gives an
		 * empty list.
		 */
		@Override
		public ArrayList<DllItem> getDllItems(){
			if(libraryList == null){
				libraryList = new ArrayList<DllItem>();
				Ini.Section sec = getIni().get(PROGRAMS_SECTION);
				if(sec != null){
					Iterator<String> it = sec.keySet().iterator();
					while(it.hasNext()){
						String dll = it.next();
						String numbers = sec.get(dll);
						dll = dll.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
						libraryList.add(new DllItem(dll, numbers));
					}
				}
			}
			return libraryList;
		}
		
		/**
		 * Every key in copy is a source and its value the destination, and both get forward
		 * slashes. A missing section gives an empty set.
		 */
		@Override
		public Set<CopyItem> getCopyItems(){
			if(copyList == null){
				copyList = new HashSet<CopyItem>();
				Ini.Section sec = getIni().get(COPY_SECTION);
				if(sec != null){
					Iterator<String> it = sec.keySet().iterator();
					while(it.hasNext()){
						String source = it.next();
						String dest = sec.get(source);
						source = source.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
						dest = dest.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
						copyList.add(new CopyItem(source, dest));
					}
				}
			}
			return copyList;
		}
		
		/**
		 * Keys are ignored; each value is split on ';', lowercased and trimmed, and empty pieces
		 * are dropped.
		 */
		@Override
		public Set<String> getTemplates(){
			if(templateList == null){
				templateList = new HashSet<String>();
				Ini.Section sec = getIni().get(TEMPLATE_SECTION);
				if(sec != null){
					Iterator<String> it = sec.keySet().iterator();
					while(it.hasNext()){
						String value = sec.get(it.next());
						StringTokenizer tokenizer = new StringTokenizer(value, ";"); //$NON-NLS-1$
						while(tokenizer.hasMoreElements()){
							String template = tokenizer.nextToken().toLowerCase().trim();
							if(template.length() > 0){
								templateList.add(template);
							}
						}
					}
				}
			}
			return templateList;
		}
	}

	/**
	 * Ini whose load writes straight into this object. A repeated section header reuses the
	 * existing section, and a repeated key in a section keeps its last value.
	 */
	public static class MyIni extends Ini{

		@SuppressWarnings("hiding")
		private static final long serialVersionUID = 1L;

		/**
		 * Inner class so that it can reach MyIni.this while handling parser events.
		 */
		class Builder implements IniHandler{
			private Section currentSection;

			@Override
			public void startIni() {}
			@Override
			public void endIni() {}

			@Override
			public void startSection(String sectionName) {
				Section s = MyIni.this.get(sectionName);
				// Reusing an existing section merges two blocks with the same header into one.
				currentSection = s != null ? s : MyIni.this.add(sectionName);
			}

			@Override
			public void endSection() {
				currentSection = null;
			}

			@Override
			public void handleOption(String name, String value) {
				// Needs startSection to have run first; an option before any section header finds
				// currentSection null.
				currentSection.put(name, value);
			}
		}

		@Override
		public void load(Reader input) throws IOException, InvalidIniFormatException {
			Builder builder = new Builder();
			try {
		        // The parser is created by reflection from its class name, so it needs a public
		        // no-argument constructor; reflection failures are reported as
		        // InvalidIniFormatException.
		        Class<?> theClass = Class.forName("org.ini4j.IniParser"); //$NON-NLS-1$
				IniParser parser= (IniParser)theClass.newInstance();
				parser.parse(input, builder);
			} catch (InstantiationException e) {
				throw new InvalidIniFormatException(e);
			} catch (IllegalAccessException e) {
				throw new InvalidIniFormatException(e);
			} catch (ClassNotFoundException e) {
				throw new InvalidIniFormatException(e);
			}
		}

	}
	
	private static final String ERROR_PATH_NOT_FOUND = Messages.getString("ModuleList.0"); //$NON-NLS-1$
	/**
	 * Appended directly to both the input and the output paths, with a file name appended after
	 * it, so its value must end with a path separator.
	 */
	private static final String TEMPLATE_FOLDER = Messages.getString("ModuleList.1"); //$NON-NLS-1$
	private static final String MAX = "Max"; //$NON-NLS-1$
	private static final String ITEM = "item"; //$NON-NLS-1$
	private static final String FOLDER = "folder"; //$NON-NLS-1$
	private static final String TABLE = "table"; //$NON-NLS-1$
	private static final String TABLES = "tables"; //$NON-NLS-1$
	private static final String SQL = "Sql"; //$NON-NLS-1$
	private static final String NAME = "Name"; //$NON-NLS-1$
	private static final String CAPTION = "Caption"; //$NON-NLS-1$
	/**
	 * Written into every key as the version property.
	 */
	private static final String VERSION = "5.4"; //$NON-NLS-1$
	/**
	 * Static and overwritten by openTree with the name of the tree file it found; saveTree writes
	 * the output tree under this name.
	 */
	public static String TREE_FILE = "rus.obj"; //$NON-NLS-1$
	/**
	 * Set by openTree from the tree's type; it names the .lic file and fills the kind property.
	 */
	private static String APP_KIND = "rus"; //$NON-NLS-1$
	/**
	 * Concatenated directly with names such as "modules", so it must end with a separator; unlike
	 * outPath, it gets none added.
	 */
	private String path;
	private String outPath;
	private ArrayList<ModuleItem> modules;
	/**
	 * The lists below are filled by prepareDistrib and consumed by createDistrib, createTree and
	 * writeKey.
	 */
	private ArrayList<DllItem> dllList = new ArrayList<DllItem>();
	private ArrayList<String> deleteDllList = new ArrayList<String>();
	private ArrayList<CopyItem> copyList = new ArrayList<CopyItem>();
	private ArrayList<String> deleteCopyList = new ArrayList<String>();
	private ArrayList<Limiter> limiterList = new ArrayList<Limiter>();
	private Set<String> templateList = new HashSet<String>();
	/**
	 * Stays null when no tree file exists, and createTree then does nothing.
	 */
	private Document treeDoc;
	private LicensesDAO dao;
	/**
	 * Set by writeKey, so getLimitsStr shows the count from the last writeKey call.
	 */
	private int branchCount;
	public static String KIND;
	/**
	 * One parser is shared by all callers of getLoadingDoc; DocumentBuilder is not thread-safe, so
	 * those calls must not run at the same time.
	 */
	private static DocumentBuilder db;
	
	/**
	 * A null or empty path is rejected; all disk reading happens in initialize.
	 */
	public ModuleList(String path) throws Exception {
		if (path == null || path.length() == 0)
			throw new Exception(ERROR_PATH_NOT_FOUND);
		this.path = path;
		modules = new ArrayList<ModuleItem>();
		initialize();
	}
	
	/**
	 * Created on first use and then reused.
	 */
	public LicensesDAO getKeysDAO() throws ClassNotFoundException, SQLException {
		if(dao == null){
			dao = new LicensesDAO();
		}
		return dao;
	}

	/**
	 * Looks for "modules" and then "Modules", which differ on case-sensitive file systems. The
	 * TreeMap sorts files by name, so module order is fixed, with uppercase before lowercase. A
	 * failure in any single file aborts the whole scan after printing that file's name.
	 */
	private void initialize() throws Exception {
		modules.clear();
	    File inPath = new File (getPath());
	    if(!inPath.exists() || !inPath.isDirectory()){
			throw new Exception(ERROR_PATH_NOT_FOUND);
	    }
        File initPath = new File (getPath() + "modules"); //$NON-NLS-1$
        if(!initPath.exists() || !initPath.isDirectory()){
			initPath = new File (getPath() + "Modules"); //$NON-NLS-1$
        	if(!initPath.exists() || !initPath.isDirectory()){
    			throw new Exception(ERROR_PATH_NOT_FOUND);
        	}
        }
		FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String s = name.toLowerCase();
					if (!s.endsWith(".ini") && !s.endsWith(".xml")) { //$NON-NLS-1$ //$NON-NLS-2$
						return false;
					}
					return true;
				}
			};
		File[] initFiles = initPath.listFiles(filter);
		TreeMap<String, File> map = new TreeMap<String, File>();
		for (int i = 0; i < initFiles.length; i++){
			map.put(initFiles[i].getName(), initFiles[i]);
		}
		for(File file: map.values()){
			try {
				readModuleInfo(file);
			} catch (Throwable e) {
				System.err.println("Error in "+file.getName()); //$NON-NLS-1$
				throw new Exception(e);
			}
		}
		// The tree is read only after all modules loaded without error.
		openTree();
	}
	
	/**
	 * Extensions are matched without regard to case; the filter already lets only these two kinds
	 * through.
	 */
	private void readModuleInfo(File file) throws IOException{
		if (file.getName().toLowerCase().endsWith(".ini")) { //$NON-NLS-1$
			modules.add(new IniModuleItem(file));
		} else if (file.getName().toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
			modules.add(new XmlModuleItem(file, false));
		}
	}
	
	public int getCount(){
		return modules.size();
	}
	
	public ModuleItem getItem(int index){
		return modules.get(index);
	}
	
	/**
	 * Deletion runs first: it empties the template output folder and removes the files of
	 * unselected modules. A file shared with a selected module is then copied back by the copy
	 * steps.
	 */
	public void createDistrib() throws Exception {
		deleteDll();
		copyDll();
		copyTemplates();
		copyFiles();
	}

	/**
	 * Tries three spellings in turn, because DllItem names are lowercase. For "bin/kernel.dll" it
	 * tries "bin/kernel.dll", then "BIN/KERNEL.DLL", then "Bin/kernel.dll". If the third attempt
	 * also fails, its exception propagates.
	 */
	private void copyDll() throws IOException{
		for(int i=0; i < dllList.size(); i++){
			String fileName = dllList.get(i).dll;
			File inFile = new File (getPath() + fileName);
			File outFile = new File(getOutPath() + fileName);
			try{
				copyFile(inFile, outFile);
			} catch (FileNotFoundException e){
				fileName = fileName.toUpperCase(); 
				inFile = new File(getPath() + fileName);
				outFile = new File (getOutPath() + fileName);
				try{
					copyFile(inFile, outFile);
				} catch (FileNotFoundException ex){
					fileName = fileName.substring(0, 1)+fileName.substring(1).toLowerCase();
					inFile = new File(getPath() + fileName);
					outFile = new File (getOutPath() + fileName);
					copyFile(inFile, outFile);
				}
			}
		}
	}
	
	/**
	 * Template names are lowercase. If that spelling is missing, the first file in the template
	 * folder whose name matches regardless of case is used, while the copy still gets the
	 * lowercase name.
	 */
	private void copyTemplates() throws IOException{
		for(String fileName:templateList){
			File folder = new File(getOutPath()+TEMPLATE_FOLDER);
			folder.mkdirs();
			File inFile = new File (getPath()+TEMPLATE_FOLDER+fileName);
			File outFile = new File (getOutPath()+TEMPLATE_FOLDER+fileName);
			try{
				copyFile(inFile, outFile);
			} catch (FileNotFoundException e){
				File inPath = new File (getPath()+TEMPLATE_FOLDER);
				File[] files = inPath.listFiles(new IgnoreCaseFileFilter(fileName));
				if (files != null && files.length > 0){
					inFile = files[0];
					copyFile(inFile, outFile);
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * If the copy fails and the target's parent folder did not exist, the folders are created and
	 * the copy is tried once more; otherwise the first error is rethrown.
	 */
	private void copyFile (File inFile, File outFile) throws IOException{
		try{
			copyFile(inFile, outFile, null);
		} catch (IOException e){
			if(outFile.getParentFile().exists()){
				throw e;
			} else {
				if(outFile.getParentFile().mkdirs())
					copyFile(inFile, outFile, null);
				else
					throw e;
			}
		}
	}

	/**
	 * A folder is copied recursively. The filter applies only to its top-level entries, since the
	 * recursive calls pass no filter. For a single file, a source missing in the given case is
	 * looked up in its folder regardless of case. The output's parent folders are created if
	 * needed, and the source's modification time is copied.
	 */
	private void copyFile (File inFile, File outFile, FilenameFilter filter) throws IOException{
		if(inFile.isDirectory()){
			outFile.mkdirs();
			String[] inFiles = null;
			if(filter != null){
				inFiles = inFile.list(filter);
			} else {
				inFiles = inFile.list();
			}
			for(int i=0; i < inFiles.length; i++){
				String inName = inFiles[i];
				copyFile(new File(inFile.getAbsolutePath()+"/"+inName), //$NON-NLS-1$
						 new File (outFile.getAbsolutePath()+"/"+inName)); //$NON-NLS-1$
			}
		} else {
			BufferedInputStream reader;
			try{
				reader = new BufferedInputStream(new FileInputStream(inFile));
			} catch (FileNotFoundException e){
				File inPath = inFile.getParentFile();
				File[] files = inPath.listFiles(new IgnoreCaseFileFilter(inFile.getName()));
				if (files != null && files.length > 0){
					reader = new BufferedInputStream(new FileInputStream(files[0]));
				}else{
					throw e;
				}
			}
			try{
				FileOutputStream fileStream;
				try{
					fileStream = new FileOutputStream(outFile);
				} catch (FileNotFoundException e){
					if(outFile.getParentFile().exists()){
						throw e;
					} else {
						if(outFile.getParentFile().mkdirs())
							fileStream = new FileOutputStream(outFile);
						else
							throw e;
					}
				}
				BufferedOutputStream writer = new BufferedOutputStream(fileStream);
				try{
					int data = reader.read();
					while (data >= 0){
						writer.write(data);
						data = reader.read();
					}
				} finally {
					writer.close();
					// lastModified returns 0 when the time is unknown, so in that case the output
					// keeps its own time.
					if(inFile.lastModified() > 0){
						outFile.setLastModified(inFile.lastModified());
					}
				}
			} finally {
				reader.close();
			}
		}
	}

	/**
	 * A '*' in the last part of the source turns that part into a FileFilter and copies from its
	 * folder. A '*' in the destination drops that part, so the matched files land in the
	 * destination folder. Leading "../" parts are resolved by getFile.
	 */
	private void copyFiles() throws IOException{
		for(int i=0; i < copyList.size(); i++){
			String source = copyList.get(i).source;
			FilenameFilter filter = null;
			String sourceName = Utilities.extractFileName(source);
			if(sourceName.indexOf('*') >=0 ){
				filter = new FileFilter(sourceName);
				source = Utilities.extractFilePath(source);
			}
			File inFile = getFile(getPath(), source);
			String dest = copyList.get(i).dest;
			String destName = Utilities.extractFileName(dest);
			if(destName.indexOf('*') >=0 ){
				dest = Utilities.extractFilePath(dest);
			}
			File outFile = getFile(getOutPath(), dest);
			copyFile(inFile, outFile, filter);
		}
	}

	/**
	 * Each leading "../" removes one trailing folder from path. Example: path "C:/dist/out/" and
	 * name "../lib/x.dll" first give "C:/dist" and "lib/x.dll", then "C:/dist/lib/x.dll". A path
	 * with no separator is left as it is, and an empty path gets no separator added.
	 */
	private File getFile(String path, String name){
		while(name.startsWith("../")){ //$NON-NLS-1$
			name = name.substring(3);
			if(path.endsWith("\\")||path.endsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
				path = path.substring(0, path.length()-1);
			int pos = path.lastIndexOf('/');
			if(pos < 0){
				pos = path.lastIndexOf('\\');
			}
			if(pos >= 0){
				path = path.substring(0, pos);
			}
		}
		if(path.length()>0 && !path.endsWith("\\") && !path.endsWith("/")){ //$NON-NLS-1$ //$NON-NLS-2$
			path = path+"/"; //$NON-NLS-1$
		}
		return new File(path + name);
	}
	
	/**
	 * Table names are compared without regard to case, and the first match wins; 0 means the table
	 * has no limiter.
	 */
	public int getMaxCountByTable(String tableName){
		for (int i=0;i<limiterList.size();i++){
			if(limiterList.get(i).getTableName().toLowerCase().equals(tableName.toLowerCase()))
				return limiterList.get(i).getMaxcount();
		}
		return 0;
	}
	
	/**
	 * Works on a deep copy so treeDoc stays intact for repeated runs. Each table element gets its
	 * current limit in Max. Each item element is removed unless it has a dll and an id, the dll
	 * was chosen and the id is among that dll's numbers. Example: item dll="x.dll" id="3" is kept
	 * when x.dll has {1,3} and removed when it has {1,2}.
	 */
	public void createTree() throws Exception {	
		// Without a tree file there is no tree to create.
		if (treeDoc == null)
			return;
		Document doc = (Document)treeDoc.cloneNode(true);
		NodeList tableNodes = doc.getElementsByTagName(TABLE);	
		for (int i = 0; i < tableNodes.getLength(); i++){
			Element node = (Element)tableNodes.item(i);
			String tableName = node.getAttribute(NAME);
			int c = getMaxCountByTable(tableName);
			node.setAttribute(MAX, c+""); //$NON-NLS-1$

		}		
		NodeList nodeList = doc.getElementsByTagName(ITEM);
		// Walks backwards because the list from getElementsByTagName is live and shrinks as items
		// are removed.
		for (int i = nodeList.getLength() - 1; i >= 0; i--) {
			Node node = nodeList.item(i);
			Node dllNode = node.getAttributes().getNamedItem("dll"); //$NON-NLS-1$
			if (dllNode != null) {
				String dll = dllNode.getNodeValue();
				if (dll != null) {
					Node idNode = node.getAttributes().getNamedItem("id"); //$NON-NLS-1$
					if (idNode != null) {
						String ids = idNode.getNodeValue();
						if (ids != null) {
							// A non-numeric id throws NumberFormatException and stops createTree.
							int id = Integer.parseInt(ids);
							// ArrayList.indexOf calls the probe's equals, which compares its
							// lowercased name with each element's name, so the match ignores case.
							int index = dllList.indexOf(new DllItem(dll, null));
							if (index >= 0) {
								if (!dllList.get(index).isExists(id)) {
									removeItem(doc, node);
								}
							} else {
								removeItem(doc, node);
							}
						}
					} else {
						removeItem(doc, node);
					}
				}
			} else {
				removeItem(doc, node);
			}
		}

		saveTree(doc);
	}

	/**
	 * Removes the node, then climbs upward: each parent left with no item or folder descendants is
	 * removed from its own parent too. It stops at the document or at the first ancestor that
	 * still holds an item or a folder. Every parent below the document is assumed to be an
	 * Element.
	 */
	private void removeItem(Document doc, Node node) {
		Node parent = node.getParentNode();
		while(parent != null){
			parent.removeChild(node);
			if (parent == doc || ((Element) parent).getElementsByTagName(ITEM).getLength() != 0
					|| ((Element) parent).getElementsByTagName(FOLDER).getLength() != 0) {
				break;
			} else {
				node = parent;
				parent = node.getParentNode();
			}
		}
	}
	
	/**
	 * Serializes the document, compresses it, overwrites the first two bytes with 'M' and 'Z', and
	 * writes the result to the output folder under TREE_FILE. openTree puts two other bytes back
	 * before decompressing, so the two methods must stay in step.
	 */
	private void saveTree(Document document) throws Exception {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer = transFactory.newTransformer();
        DOMSource source = new DOMSource(document);
		File newTree = new File(getOutPath() + TREE_FILE);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(stream);
        transformer.transform(source, result);
        byte[] buf = Compress.compress(stream.toByteArray());
        buf[0] = 'M';
        buf[1] = 'Z';
        FileOutputStream os = new FileOutputStream(newTree);
        try{
        	os.write(buf);
        } finally {
        	os.close();
        }
	}
	
	/**
	 * Tries three tree file names in a fixed order. When none exists, treeDoc is left as it was
	 * and the limiter list stays empty. External entities are turned off on the parser. The root
	 * data must contain an InitData element with a type attribute; a type of "1" selects gias, and
	 * any other value selects rus.
	 */
	private void openTree() throws FileNotFoundException, IOException, DataFormatException, ParserConfigurationException, SAXException{
		limiterList.clear();
		File inFile = new File(getPath() + "rus.obj"); //$NON-NLS-1$
		if (!inFile.exists()) {
			inFile = new File(getPath() + "gias.obj"); //$NON-NLS-1$
			if (!inFile.exists()) {
				inFile = new File(getPath() + "riasp.obj"); //$NON-NLS-1$
				if (!inFile.exists()) {
					return;
				}
			}
		}
		TREE_FILE = Utilities.extractFileName(inFile.getName());
		byte[] buf = new byte[(int)inFile.length()];
		FileInputStream in = new FileInputStream(inFile);
		try{
			in.read(buf);
		} finally {
			in.close();
		}
		// The two leading bytes are replaced before decompression, mirroring the two bytes
		// saveTree overwrites.
		buf[0] = 'x';
		buf[1] = (byte)156;
		buf = Compress.decompress(buf);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		DocumentBuilder builder = factory.newDocumentBuilder();
		treeDoc = builder.parse(new ByteArrayInputStream(buf));

		NodeList nodeList = treeDoc.getElementsByTagName("InitData"); //$NON-NLS-1$
		NamedNodeMap attributes = nodeList.item(0).getAttributes();
		KIND = attributes.getNamedItem("type").getNodeValue(); //$NON-NLS-1$
		APP_KIND = "1".equals(KIND) ? "gias" : "rus"; //$NON-NLS-1$ //$NON-NLS-2$
		
		nodeList = treeDoc.getElementsByTagName(TABLES);
		// Without a tables element, no limiters are read.
		if(nodeList == null || nodeList.getLength()<=0) return;
		nodeList = ((Element)nodeList.item(0)).getElementsByTagName(TABLE);
		for (int i = 0; i< nodeList.getLength(); i++){
			NamedNodeMap attr = nodeList.item(i).getAttributes();
			if(attr != null){
				String caption = null;
				String tableName = null;
				String sql = null;
				int maxcount = 0;
				if (attr.getNamedItem(CAPTION)!=null)
					caption = attr.getNamedItem(CAPTION).getNodeValue();
				if (attr.getNamedItem(NAME)!=null)
					tableName = attr.getNamedItem(NAME).getNodeValue();
				if (attr.getNamedItem(SQL)!=null)
					sql = attr.getNamedItem(SQL).getNodeValue();
				if (attr.getNamedItem(MAX)!=null)
					maxcount = Integer.parseInt(attr.getNamedItem(MAX).getNodeValue());
				// A table needs Caption, Name and Sql to become a Limiter; Max is optional and
				// defaults to 0.
				if (sql!=null && caption!=null && tableName!=null)
					limiterList.add(new Limiter(caption,tableName,sql,maxcount));
			}
		}
	}

	/**
	 * Clears all merged lists, then routes each module either into the copy lists or into the
	 * delete lists. With allTask true, every module is copied and nothing is deleted, whatever its
	 * selection.
	 */
	public void prepareDistrib(boolean allTask){
		dllList.clear();
		templateList.clear();
		copyList.clear();
		deleteDllList.clear();
		deleteCopyList.clear();
		for(int i=0;i<getCount();i++){
			if(allTask || getItem(i).isSelected()){
				addModule(getItem(i));
			} else {
				addDeleteModule(getItem(i));
			}
		}
	}
	
	/**
	 * Deletes the files directly inside the template output folder, or creates the folder if it is
	 * missing. It then deletes the libraries of unselected modules. Their copy destinations are
	 * deleted only when outPath is longer than 3 characters, so an outPath such as "C:/" skips
	 * that step.
	 */
	private void deleteDll(){
		
		File out = new File(getOutPath()+TEMPLATE_FOLDER);
		if (out.exists()){
			File[] files = out.listFiles();
			for (int i =0; i < files.length; i++){
				files[i].delete();
			}
		} else
			out.mkdirs();
		
		for(int i=0; i < deleteDllList.size(); i++){
			File dll = new File(getOutPath() + deleteDllList.get(i));
			dll.delete();
		}
		if(getOutPath().length()>3){
			for(int i=0; i < deleteCopyList.size(); i++){
				FilenameFilter filter = null;
				String source = deleteCopyList.get(i);
				if(source.length() <= 0){
					continue;
				}
				String sourceName = Utilities.extractFileName(source);
				if(sourceName.indexOf('*') >=0 ){
					filter = new FileFilter(sourceName);
					source = Utilities.extractFilePath(source);
				}
				deleteFile(getFile(getOutPath(), source), filter);
			}
		}
	}

	/**
	 * Deletes depth-first. The filter applies only to the top folder's entries. The folder itself
	 * is then deleted too, which File.delete does only if the folder is empty, so a folder that
	 * still holds non-matching files stays.
	 */
	private void deleteFile(File file, FilenameFilter filter){
		if(file.isDirectory()){
			File[] files = null;
			if(filter != null){
				files = file.listFiles(filter);
			} else {
				files = file.listFiles();
			}
			for(int i=0; i<files.length; i++){
				deleteFile(files[i], null);
			}
		}
		file.delete();
	}

	/**
	 * Library names are stored lowercase without duplicates. Copy destinations are trimmed, and
	 * empty ones are skipped so that deleteDll never resolves a bare output root.
	 */
	private void addDeleteModule(ModuleItem item){
		for(DllItem dllItem:item.getDllItems()){
			String dll = dllItem.dll.toLowerCase();
			if(deleteDllList.indexOf(dll) < 0){
				deleteDllList.add(dll.toLowerCase());
			}
		}
		for(CopyItem copyItem:item.getCopyItems()){
			String copyFile = copyItem.dest.trim();
			if((copyFile.length() > 0) && (deleteCopyList.indexOf(copyFile) < 0)){
				deleteCopyList.add(copyFile);
			}
		}
	}

	private void addModule(ModuleItem item){
		for(DllItem dllItem:item.getDllItems()){
			addDllItem(dllItem);
		}
		for(String template:item.getTemplates()){
			addTemplate(template);
		}
		for(CopyItem copyItem:item.getCopyItems()){
			addCopyItem(copyItem);
		}
	}

	private void addTemplate(String template){
		templateList.add(template.toLowerCase());
	}
	
	/**
	 * A library already in the list gains only the positive numbers of the new entry; a new
	 * library is added as a clone, so later merges never change the module's cached DllItem.
	 * Example: x.dll {1} merged with x.dll {2,0} becomes {1,2}.
	 */
	private void addDllItem(DllItem item){
		int i = dllList.indexOf(item);
		if(i >= 0){
			DllItem dllItem = dllList.get(i);
			for(Integer number:item.getNumbers()){
				if(number > 0){
					dllItem.addNumber(number);
				}
			}
		} else {
			dllList.add((DllItem)item.clone());
		}
	}

	/**
	 * Duplicates are detected by CopyItem.equals, which needs both source and dest to match.
	 */
	private void addCopyItem(CopyItem item){
		if(copyList.indexOf(item) < 0){
			copyList.add(item);
		}
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Adds a trailing "/" when the path has no separator at its end, because callers concatenate
	 * names directly onto it.
	 */
	public void setOutPath(String path) {
		if(!path.endsWith("\\") && !path.endsWith("/")){ //$NON-NLS-1$ //$NON-NLS-2$
			path = path+"/"; //$NON-NLS-1$
		}
		outPath = path;
	}
	
	public String getOutPath() {
		return outPath;
	}
	
	/**
	 * Lists the titles of selected modules, then every merged library whose name ends with ".dll",
	 * each followed by ';'. Example: selected "Acc" and libraries a.dll and b.bpl give
	 * "Acc;a.dll;".
	 */
	public String getDllList() {
		StringBuffer result = new StringBuffer();
		for(int i=0;i<modules.size();i++){
			if (modules.get(i).selected){
				result.append(modules.get(i).title);
				result.append(';');
			}
		}
		for (int i=0;i<dllList.size();i++){
			if (dllList.get(i).dll.endsWith(".dll")){ //$NON-NLS-1$
				result.append(dllList.get(i).dll);
				result.append(';');
			}
		}
		return result.toString();
	}

	/**
	 * Saves the items in order; the first IOException stops the remaining saves.
	 */
	public void save() throws IOException {
		for(int i=0; i<getCount(); i++){
			getItem(i).save();
		}
	}

	public List<Limiter> getLimiterList(){
		return limiterList;
	}

	/**
	 * Limiters with a maximum of 0 are left out, and the branch count from the last writeKey is
	 * always appended. Example: one limiter "Users" with max 5 gives "Users=5;" followed by the
	 * branch entry.
	 */
	public String getLimitsStr(){
		StringBuffer result = new StringBuffer();
		for(Limiter limiter : getLimiterList()){
			if(limiter.getMaxcount() > 0){
				result.append(limiter.getCaption());
				result.append('=');
				result.append(""+limiter.getMaxcount()); //$NON-NLS-1$
				result.append(';');
			}
		}
		result.append("Количество подразделений="+branchCount); //$NON-NLS-1$
		return result.toString();
	}

	public int getSelectedCount() {
		int selected = 0;
		for(int i = 0; i < getCount(); i++){
			if(getItem(i).isSelected()){
				selected++;
			}
		}
		return selected;
	}

	/**
	 * Fills the key properties and asks keyFactory for the key bytes, then writes them to
	 * outPath+APP_KIND+".lic"; outPath is used as given, so it needs a trailing separator. The dll
	 * property comes from dllList, so prepareDistrib must run first. A null key throws before
	 * anything is written or recorded.
	 */
	public void writeKey(LicenseData keyData, String outPath, KeyFactory keyFactory, int branchCount, boolean oneExpire, boolean allTask) throws RemoteException, Exception {
		this.branchCount = branchCount;
		keyData.getProperties().setProperty("version", VERSION); //$NON-NLS-1$
		keyData.getProperties().setProperty("officer", keyFactory.getUser()); //$NON-NLS-1$
		keyData.getProperties().setProperty("kind", APP_KIND); //$NON-NLS-1$

		String apps = ""; //$NON-NLS-1$
		if(!allTask){
			// The TreeSet compares by file name, so a module already added as an import of an
			// earlier module is not added again at top level. Example: A imports C and both are
			// selected; apps becomes "A;C;", and C's own title is not written.
			Set<ModuleItem> appSet = new TreeSet<ModuleItem>();
			for(ModuleItem item: modules){
				if(item.isSelected()){
					if(!appSet.contains(item)){
						appSet.add(item);
						apps += item.getName()+";"; //$NON-NLS-1$
						keyData.getProperties().setProperty(item.getName()+".title", item.getTitle()); //$NON-NLS-1$
						if(!oneExpire){
							// With oneExpire false, every selected module needs a non-null expire.
							keyData.getProperties().setProperty(item.getName()+".expire", ""+item.getExpire().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					if(item.getImports() != null){
						for(ModuleItem child : item.getImports()){
							if(!appSet.contains(child)){
								appSet.add(child);
								// A disabled import still goes into appSet, so it is skipped
								// later, but it adds no name.
								if(!child.isDisableTask()){
									apps += child.getName()+";"; //$NON-NLS-1$
									if(!oneExpire){
										// Imports are given the parent's expiry, not their own.
										keyData.getProperties().setProperty(child.getName()+".expire", ""+item.getExpire().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
						}
					}
				}
			}
		} else {
			apps = "all"; //$NON-NLS-1$
		}
		if(apps.length() > 0){
			keyData.getProperties().setProperty("applications", apps); //$NON-NLS-1$
		}
		
		// The license data must carry a non-null expiry date.
		keyData.getProperties().setProperty("expire", keyData.getExpireDate().getTime()+""); //$NON-NLS-1$ //$NON-NLS-2$
		String dlls = ""; //$NON-NLS-1$
		if(!allTask){
			for(DllItem dllItem:dllList){
				String nums = dllItem.getNumbersStr();
				// Libraries without any non-zero number are left out of the key.
				if(nums.length() > 0){
					dlls += dllItem.dll+";"; //$NON-NLS-1$
					keyData.getProperties().setProperty(dllItem.dll, nums);
				}
			}
		} else {
			dlls = "all"; //$NON-NLS-1$
		}
		if(dlls.length() > 0){
			keyData.getProperties().setProperty("dll", dlls); //$NON-NLS-1$
		}

		keyData.getProperties().setProperty("subunit", ""+branchCount); //$NON-NLS-1$ //$NON-NLS-2$
		String limits = ""; //$NON-NLS-1$
		for(Limiter limiter:getLimiterList()){
			limits += limiter.tableName+";"; //$NON-NLS-1$
			keyData.getProperties().setProperty(limiter.tableName+".title", limiter.getCaption()); //$NON-NLS-1$
			// The SQL text is stored base64-encoded under the table's .code property.
			keyData.getProperties().setProperty(limiter.tableName+".code", XMLCoder.base64Encode(limiter.getSql())); //$NON-NLS-1$
			keyData.getProperties().setProperty(limiter.tableName+".max", ""+limiter.getMaxcount()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(limits.length() > 0){
			keyData.getProperties().setProperty("limits", limits); //$NON-NLS-1$
		}
		
		byte[] key = keyFactory.getKey(keyData);
		if (key == null){
			throw new Exception("Ошибка формирования ключа"); //$NON-NLS-1$
		} else {
			File file = new File(outPath + APP_KIND +".lic"); //$NON-NLS-1$
			FileOutputStream writer = new FileOutputStream(file);
			try {
				writer.write(key);
			} finally {
				writer.close();
			}
			
			writeToDb(keyFactory.getUser(), keyData);
		}
	}
	
	/**
	 * Any failure, including one while creating the DAO, is shown to the user and not thrown, so
	 * the .lic file already written stays in place.
	 */
	private void writeToDb(String user, LicenseData keyData){
		try {
			getKeysDAO().insertKeyData(user, keyData);
		} catch (Throwable e) {
			DefaultErrorHandler.getInstance().showError(e);
		}
	}

	/**
	 * A library path with a set of numbers. Example: " Kernel.DLL " with "1; 2;x;3" gives
	 * "kernel.dll" with {1,2,3}; parts that are not numbers are skipped silently.
	 */
	public static class DllItem implements Cloneable{
		private String dll;
		private Set<Integer> numberList = new HashSet<Integer>();
		
		public DllItem(String dll, String numbers) {
			if(dll == null){
				this.dll = null;
			} else {
				this.dll = dll.trim().toLowerCase();
			}
			if(numbers != null && numbers.length() > 0){
				StringTokenizer tokenizer = new StringTokenizer(numbers, ";"); //$NON-NLS-1$
				while(tokenizer.hasMoreTokens()){
					String number = tokenizer.nextToken().trim();
					try{
						Integer i = new Integer(number);
						numberList.add(i);
					} catch (Exception e){
					}
				}
			}
		}
		
		@Override
		public boolean equals(Object value) {
			// Compares this name with the argument's toString lowercased, so the item equals
			// another DllItem, or a String, with the same name in any case. The argument must not
			// be null.
			return dll.equals(value.toString().toLowerCase());
		}
		
		private Iterable<Integer> getNumbers(){
			return numberList;
		}
		
		private boolean isExists(Integer value){
			return numberList.contains(value); 
		}
		
		private void addNumber(Integer value){
			numberList.add(value);
		}

		/**
		 * Non-zero numbers, each followed by ';', in HashSet order; {0,2,5} gives "2;5;" in some
		 * order, and an empty set gives "".
		 */
		public String getNumbersStr(){
			String result = ""; //$NON-NLS-1$
			for(Integer n : numberList){
				if(n != 0){
					result = result+""+n+";"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return result;
		}
		
		@Override
		public String toString() {
			return dll;
		}

		/**
		 * Builds the copy through the constructor, so the name is normalized again, then copies
		 * the numbers into a new set of its own.
		 */
		@Override
		public Object clone() {
			DllItem item = new DllItem(this.dll, null);
			for(Integer i:this.numberList){
				item.numberList.add(i);
			}
			return item;
		}
	}
	
	/**
	 * One limit read from the tree file: a caption, a table name, an SQL text and a maximum count.
	 */
	public class Limiter {
		private String caption;
		private String tableName;
		private String sql;
		private int maxcount;
		
		public Limiter(String caption, String tableName, String sql, int maxcount) {
			this.caption = caption;
			this.tableName = tableName;
			this.sql = sql;
			this.maxcount = maxcount;
		}
		public void setCaption(String caption) {
			this.caption = caption;
		}
		public String getCaption() {
			return caption;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public String getTableName() {
			return tableName;
		}
		public void setSql(String sql) {
			this.sql = sql;
		}
		public String getSql() {
			return sql;
		}
		public void setMaxcount(int maxcount) {
			this.maxcount = maxcount;
		}
		public int getMaxcount() {
			return maxcount;
		}
		
		@Override
		public String toString() {
			return caption;
		}
	}
	
	/**
	 * Source and destination paths relative to the input and output roots, with '/' separators;
	 * either may end in a folder or in a '*' name mask.
	 */
	public static class CopyItem{
		String source = ""; //$NON-NLS-1$
		String dest = ""; //$NON-NLS-1$
		
		public CopyItem(String source, String dest){
			this.source = source;
			this.dest = dest;
		}
		
		@Override
		public boolean equals(Object item) {
			if(item == this){
				return true;
			} else if(item instanceof CopyItem){
				if(((CopyItem)item).source.equals(source) && ((CopyItem)item).dest.equals(dest)){
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		public String getSource(){
			return source;
		}
	}
	
	/**
	 * Parses with the shared parser, creating it on the first call. Errors and warnings abort the
	 * parse through ThrowingErrorHandler. The stream is not closed here; callers close it.
	 */
	static Document getLoadingDoc(InputStream in) throws SAXException, IOException {
		try {
			// the parser is created once and reused
			if (db == null) {
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    dbf.setIgnoringElementContentWhitespace(true);
			    dbf.setIgnoringComments(true);
			    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				db = dbf.newDocumentBuilder();
			    db.setErrorHandler(new ThrowingErrorHandler());
			}
		    InputSource is = new InputSource(in);
		    return db.parse(is);
		} catch (ParserConfigurationException x) {
		    throw new Error(x);
		}
	}
	/**
	 * Rethrows every report, even a warning, so any parser complaint fails the load.
	 */
	private static class ThrowingErrorHandler implements ErrorHandler {
		public void error(SAXParseException x) throws SAXException {
			throw x;
		}
		public void fatalError(SAXParseException x) throws SAXException {
			throw x;
		}
		public void warning(SAXParseException x) throws SAXException {
			throw x;
		}
	}

	/**
	 * Case-insensitive mask built from a name that contains '*'. "*" accepts every name, "*.DLL"
	 * accepts names ending in ".dll", and "ab*" accepts names starting with "ab".
	 */
	private static class FileFilter implements FilenameFilter {
		private String mask;
		private boolean all;
		private boolean begin;
		private boolean end;
		
		public FileFilter(String mask){
			mask = mask.toLowerCase();
			if("*".equals(mask)){ //$NON-NLS-1$
				all = true;
				this.mask = ""; //$NON-NLS-1$
			} else if(mask.startsWith("*")){ //$NON-NLS-1$
				int i = mask.indexOf('*');
				this.mask = mask.substring(i+1);
				begin = true;
			}
			if(mask.endsWith("*")){ //$NON-NLS-1$
				end = true;
				int i = mask.indexOf('*');
				this.mask = mask.substring(0, i);
			}
		}
				
		@Override
		public boolean accept(File dir, String name) {
			if(all){
				return true;
			} else if(begin){
				return name.toLowerCase().endsWith(mask);
			} else if(end){
				return name.toLowerCase().startsWith(mask);
			} else {
				return name.toLowerCase().equals(mask);
			}
		}
		
	}
	
	/**
	 * Accepts only the one name given, without regard to case; used when a file is missing in its
	 * exact case.
	 */
	private static class IgnoreCaseFileFilter implements FilenameFilter {
		
		
		private String fileName;
		
		
		public IgnoreCaseFileFilter(String fileName){
			this.fileName = fileName;
		}
				
		@Override
		public boolean accept(File dir, String name) {
			return name.equalsIgnoreCase(fileName);
		}
		
	}
	
	/**
	 * Turns each byte into two hex digits. A negative byte gives eight digits from
	 * Integer.toHexString, for example -85 gives "ffffffab", and is cut to "ab"; a single digit is
	 * padded, so 5 gives "05".
	 */
	String md5ToString(byte[] mdbytes) {	
		// convert the bytes to hex format
		StringBuffer md5 = new StringBuffer();
   		for (int i = 0; i < mdbytes.length; i++) {
     		String hex = Integer.toHexString(mdbytes[i]);		
	     	if (hex.length() == 1) {
    	 		md5.append('0');
    	 	} else if(hex.length() > 2){
    	 		hex = hex.substring(hex.length()-2);
    	 	}
		    md5.append(hex);
    	}           
		return md5.toString();
	}
	
}

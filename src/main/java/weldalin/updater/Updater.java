/*
 * Builds a ';'-separated list of file names to download from the licence files in one or more
 * directories. getFileList splits its argument into directories, getModuleList reads each .lic
 * file through Helper.readKey, and readLic keeps the application names of unexpired licences while
 * recording the highest version. getFilesInModule maps each module name to its DLL and copy file
 * names, taken from a /modules/<name>.ini resource or an XML entry in the modules archive. The
 * marker "all" replaces the whole list.
 */
package weldalin.updater;

import weldalin.license3.Helper;
import weldalin.license3.LicenseData;
import weldalin.license3.keygenerator.ModuleList;

import and.util.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.ini4j.InvalidIniFormatException;

public class Updater
{
	private static final Logger logger =  Logger.getLogger(Updater.class.getName());
	private static final String ALL = "all";
	/**
	 * Highest licence version seen, compared as strings, so the first non-null value replaces the
	 * empty start and "9" outranks "10"; it accumulates across calls on one instance.
	 */
	private String version = "";
	
	private FileHandler fh ; 

	
	/**
	 * @param paths - пути через ";" которые надо прочитать
	 * @return строка, содержаиая список имен файлов, которые надо закачать. Имена разделены ";"
	 */
	public String getFileList(String paths)
	{
		initLogger(paths);
		Set<String> fileSet = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(paths, ";");
		
		logger.log(Level.INFO, " getFileList paths=" + paths);
		while (st.hasMoreTokens())
		{
			String path = st.nextToken();
			fileSet.addAll(getFiles(path));
		}
		StringBuffer result = new StringBuffer();
		// One "all" from any directory wins and the result is just "all"; otherwise every name is
		// followed by ';', e.g. {a.dll, b.dll} gives "a.dll;b.dll;" in HashSet order.
		if (!fileSet.contains(ALL))
		{
			for (String str : fileSet)
			{
				result.append(str);
				result.append(';');
			}
		} else
		{
			result.append(ALL);
		}
		return result.toString();
	}
	
	/**
	 * Возвращает список файлов модулей из лицензий по пути
	 * 
	 * @param path
	 * @return
	 */
	private Set<String> getFiles(String path)
	{
		Set<String> files = new HashSet<String>();
		Set<String> modules = getModuleList(path);
		
		// A licence granting "all" makes module lookup pointless, so the marker is passed up
		// unchanged.
		if (!modules.contains(ALL))
		{
			for (String module : modules)
			{
				if (module != null && module.trim().length() > 0) files.addAll(getFilesInModule(module.trim()));
			}
		} else
		{
			files.add(ALL);
		}
		return files;
	}
	
	public String getVersion()
	{
		return version;
	}

	private Set<String> getFilesInModule(final String module)
	{
		Set<String> files = new HashSet<String>();
		// A bundled ini resource takes precedence; the archive is searched only when it is absent.
		InputStream is = getClass().getResourceAsStream("/modules/" + module +".ini");
		if (is == null)
		{
			// no ini resource: look for the module description in the modules archive on the class path
			logger.info("  class.Path=" + System.getProperty("java.class.path"));
			// Class path entries are split on ';' and the first whose path contains "modules" is
			// taken as the archive; if none matches, fileName stays empty.
			String [] paths = System.getProperty("java.class.path").split(";");
			String fileName = "";
			for (int i=0;i<paths.length;i++)
			{
				if (paths[i].indexOf("modules")>=0)
				{
					fileName = paths[i];
					break;
				}
			}
			try
			{
				ZipFile zipFile = new ZipFile(new File(fileName)); 
				try
				{
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while(entries.hasMoreElements())
					{
						ZipEntry entry = entries.nextElement();
						if (entry.getName().endsWith("xml"))
						{
							ModuleList.XmlModuleItem moduleItem = new ModuleList.XmlModuleItem();
							moduleItem.load(zipFile.getInputStream(entry));
							// Every XML entry is parsed until one whose name matches ignoring
							// case; the break below stops at that first match.
							if (moduleItem.getName().equalsIgnoreCase(module))
							{
								logger.log(Level.FINE, "Найден модуль " + module);
								for (ModuleList.DllItem dll : moduleItem.getDllItems())
								{
									files.add(Utilities.extractFileName(dll.toString()));
								}
								for (ModuleList.CopyItem copy : moduleItem.getCopyItems())
								{
									files.add(Utilities.extractFileName(copy.getSource()));
								}
								break;
							}
						}
					}
				} finally
				{
					zipFile.close();
				}
			} catch (ZipException e)
			{
				// Archive errors are only printed, and the names collected so far are still
				// returned.
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		} else
		{
			logger.log(Level.FINE, "Найден модуль " + module + ".ini");
			ModuleList.IniModuleItem moduleItem = new ModuleList.IniModuleItem();
			try
			{
				moduleItem.load(is);
				for (ModuleList.DllItem dll : moduleItem.getDllItems())
				{
					files.add(Utilities.extractFileName(dll.toString()));
				}
				for (ModuleList.CopyItem copy : moduleItem.getCopyItems())
				{
					files.add(Utilities.extractFileName(copy.getSource()));
				}
			} catch (InvalidIniFormatException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return files;
	}

	/**
	 * Возвращает список модулей из директории
	 * @param path
	 * @return
	 */
	private Set<String> getModuleList(String path)
	{
		Set<String> list = new HashSet<String>();
		
		File licPath = new File(path);
		// listFiles returns null when path is not a readable directory, which the check below
		// turns into an empty set.
		File[] lics = licPath.listFiles(new FilenameFilter()
		{
			
			@Override
			public boolean accept(File dir, String name)
			{
				return name.toLowerCase().endsWith(".lic");
			}
		});
		
		if (lics != null)
		{
			for (File f : lics)
			{
				list.addAll(readLic(f));
			}
		}
		return list;
	}
	
	
	/**
	 * Возвращает список модулей из файла
	 * @param lic
	 */
	private Set<String> readLic(File lic)
	{
		Set<String> list = new HashSet<String>();
		try
		{
			
			Properties prop = Helper.readKey(lic);

			String v = prop.getProperty("version");
			if (v != null && version.compareTo(v) < 0)
			{
				version = v;
			}
			LicenseData licData = new LicenseData(prop);
			
			// Expired licences add no modules but have already updated version above.
			if (licData.getExpireDate().after(new Date()))
			{
				String apps = licData.getProperty("applications");
				// A value other than "all" is split on ';' into module names; "all" itself is
				// added as the single marker.
				if (!apps.equals(ALL))
				{
					StringTokenizer st = new StringTokenizer(apps, ";");
					while (st.hasMoreTokens())
					{
						list.add(st.nextToken());
					}
					return list;
				}
				list.add(apps);
			}
		} catch (Exception e)
		{
			// Any failure shows a dialog and leaves this licence's set empty, so the other
			// licences still count.
			JOptionPane.showConfirmDialog(null, "Ошибка при чтении файла " +lic.getPath()+".\n"+e.getMessage());
			e.printStackTrace();
		} 
		
		return list;
	}
	
	private void initLogger(String paths)
	{
		try
		{
			// The handler of an earlier call is closed, so each call logs once, to one file.
			if (fh != null)
			{
				logger.removeHandler(fh);
				fh.close();
			}
			// Each call reopens updater.log from the start, so it holds only the latest run.
			fh = new FileHandler("updater.log");
			fh.setFormatter(new SimpleFormatter());
			logger.addHandler(fh);
			logger.info("My first log");
		} catch (Exception e)
        {
			e.printStackTrace();
        }
		
	}
	
	public static void main(String[] args)
	{
		Updater updater = new Updater();
		// Without an argument a fixed Windows directory is scanned.
		String files = updater.getFileList(args.length > 0 ? args[0] : "c:\\AI\\Rus_poj");
		System.out.println(files);
	}
}

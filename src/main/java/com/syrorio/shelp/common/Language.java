package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import valriza.progtools.net.URIUtil;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.networking.URLUtil;
import utils.progtools.compression.GZIPer;
import utils.stream.StreamUtils;

/**
 * Loads and stores the translation file - the translatable strings that make up the GUI.
 */
public class Language {

	/**
	 * Starts empty so get() can be called before any translations are loaded.
	 */
	private static SafeResourceBundle bundle = SafeResourceBundle.getEmptyBundle();
	
	/**
	 * Raw bytes of the current main bundle, kept so callers can read the source through
	 * getBundleSource().
	 */
	private static byte[] bundleSource = null;
	
	private static String deflangID = "en";
	
	public static String getLanguageID() {
		return deflangID;
	}
	
	public static String get(String id) {
		return bundle.getString(id);
	}
	
	public static String get(String id, Object ... args) {
		return bundle.getString(id,args);
	}
	
	/**
	 * 
	 * @param lang The ID of the language.
	 * @return Whether the specified language is marked as available or not.
	 */
	public static boolean isSupportedLanguage(String lang) {
		// A null ID counts as unsupported.
		if (lang==null)
			return false;
		final String SUPPORTED_LANGUAGES = "en,gb,de,da,es,fr,it,nl,pt,sv";
		// This is a substring test on the comma list, so any fragment of it counts as supported
		// too: "e", "n,g" or "" all return true.
		return SUPPORTED_LANGUAGES.contains(lang);
	}
	
	/**
	 * Gets the selected language according to the system - the sys properties - which is set during
	 * installation.
	 * @return The ID of the selected language.
	 * @throws IOException 
	 */
	public static String getSelectedLanguage() throws IOException {
		// Outside a DortaNix setup there is no chosen or system language, so English is used.
		if (!JWLaunchProperties.isDortaNixSetup()) {
			return "en";
		}
		String requestedLanguage = JWInstallApp.getChosenLanguage();
		System.out.println("[Language] Chosen language is "+requestedLanguage);
		if (requestedLanguage!=null) {
			requestedLanguage = requestedLanguage.trim();
			if (!isSupportedLanguage(requestedLanguage)) {
				System.out.println("[Language] Language "+requestedLanguage+" is not supported.");
				requestedLanguage = null;
			}
		}
		// Reached when nothing was chosen or the choice was not supported. A single system
		// language wins if it is supported. Otherwise the first system language is used, and
		// English only when the system lists none.
		if (requestedLanguage==null) {
			String[] supportedLanguages = JWSystem.getSupportedLanguages();
			String defaultLanguage = "en";
			if (supportedLanguages.length==1) {
				defaultLanguage = supportedLanguages[0];
			}
			if (isSupportedLanguage(defaultLanguage)) {
				requestedLanguage = defaultLanguage;
			} else {
				if (supportedLanguages.length>0) {
					requestedLanguage = supportedLanguages[0];
				} else {
					requestedLanguage = "en";
				}
			}
		}
		System.out.println("[Language] Got requested language: "+requestedLanguage);
		return requestedLanguage;
	}
	
	/**
	 * Loads the translations for the currently selected language. Checks for compressed versions first
	 * and if they don't exist uses non-compressed ones.
	 * @throws IOException
	 */
	public static void loadTranslations() throws IOException {
		File appFolder;
		if (JWLaunchProperties.isDortaNixSetup()) {
			appFolder = JWSystem.getAppFolder();
		} else {
			appFolder = new File(".");
		}
		loadTranslationsFrom(appFolder, getSelectedLanguage());
	}

	/**
	 * Keep a note of what translations we loaded last to see if we need to reload.
	 */
	private static String lastLoadedTranslations = null;
	
	/**
	 * Loads the translations from the specified application folder.
	 * @param appFolder The app folder.
	 * @param requestedLanguageCode The ID of the requested language.
	 * @throws IOException
	 */
	public static void loadTranslationsFrom(File appFolder, String requestedLanguageCode) throws IOException {
		// Loading the same code twice is a no-op. The code is recorded only after loading
		// succeeds, so a failed load can be requested again.
		if (lastLoadedTranslations!=null && lastLoadedTranslations.equals(requestedLanguageCode)) {
			//already loaded - don't need to reload.
			return;
		}
		String requestedLanguage = requestedLanguageCode;
		// "gb" has no file of its own: the English file is loaded and then respelled by makeGB.
		boolean isGB = requestedLanguage.equals("gb");
		if (isGB) {
			requestedLanguage = "en";
		}
		System.out.println("[Language] Loading language: "+requestedLanguage+" from: "+appFolder.getName());
		File translationsFolder = new File(appFolder,"translations");
		// Fallback folders are tried in this order, and the first that exists is used even if it
		// holds no file for the language.
		if (!translationsFolder.exists()) {
			translationsFolder = new File("./SimpleHelp/server/installer/releasebuilds/allplatforms/DEPLOY/translations");
		}
		if (!translationsFolder.exists()) {
			//in lib folder
			translationsFolder = new File("./lib/translations");
		}
		if (!translationsFolder.exists()) {
			translationsFolder = new File("./DEPLOY/translations");
		}
		byte[] result;
		
		//try to get requested language compressed
		result = loadTranslation(translationsFolder,requestedLanguage,true);
		// Order is requested compressed, requested plain, English compressed, English plain. If
		// all four are missing, result stays null.
		if (result==null) {
			//couldn't get requested language compressed, try to get uncompressed
			result = loadTranslation(translationsFolder,requestedLanguage,false);
		}
		
		if (result==null) {
			//couldn't load requested language, try default language compressed
			result = loadTranslation(translationsFolder,"en",true);
		}
		if (result==null) {
			//couldn't load requested language, try default language uncompressed
			result = loadTranslation(translationsFolder,"en",false);
		}
		if (isGB)
			result = makeGB(result);
		// The original code is stored, so "gb" and not "en" is what getLanguageID and the reload
		// check see.
		setBundle(requestedLanguageCode,result);
		lastLoadedTranslations = requestedLanguageCode;
	}
	
	private static byte[] loadTranslation(File translationsFolder, String requestedLanguage, boolean useGZipVersion) throws IOException {
		// A compressed file has no extension, e.g. "de"; a plain one is "de.txt".
		File desiredTranslation = new File(translationsFolder,requestedLanguage+(useGZipVersion?"":".txt"));
		if (!desiredTranslation.exists()) return null;
		byte[] languageFileBytes = FileUtil.readFile(desiredTranslation);
		if (useGZipVersion) {
			languageFileBytes = GZIPer.s_decompress(languageFileBytes);
		}
		return languageFileBytes;
	}
	
	/**
	 * Plain substring replacement across the whole file, keys included. "Color" and "color" are
	 * listed separately because replace is case-sensitive.
	 */
	public static byte[] makeGB(byte[] enLanguageBytes) {
		String source = new String(enLanguageBytes,StandardCharsets.UTF_8);
		source = source.replace("rganization", "rganisation");
		source = source.replace("ustomized", "ustomised");
		source = source.replace("avorite", "avourite");
		source = source.replace("Color", "Colour");
		source = source.replace("color", "colour");
		return source.getBytes(StandardCharsets.UTF_8);
	}
	
	private static File getAlternativeLanguageFile(String updateURL) throws IOException {
		updateURL = URIUtil.extractDomainFrom(updateURL);
		String selectedLanguage = getSelectedLanguage();
		File translationsFolder;
		if (JWLaunchProperties.isDortaNixSetup()) {
			File appFolder = JWSystem.getAllAppVersionsSharedFolder();
			translationsFolder = new File(appFolder,"translations");
		} else {
			translationsFolder = new File("translations");
		}
		// Alternative files are kept per server domain, e.g. translations/<domain>/fr_alt.txt, so
		// different servers do not share them.
		translationsFolder = new File(translationsFolder,updateURL);
		return new File(translationsFolder,selectedLanguage+"_alt.txt");
	}
	
	/**
	 * Downloads alternative strings for loadTranslations. The alternative strings replace the normal strings
	 * and these are only valid for this session.
	 * @param codebase The codebase URL of this HTTPService.
	 * @throws IOException
	 */
	public static void downloadSecondaryTranslations(String codebase) throws IOException {
		// The trailing slash is needed before "translations_user/" is appended.
		if (!codebase.endsWith("/")) {
			codebase = codebase + "/";
		}
		File altFile = getAlternativeLanguageFile(codebase);
		System.out.println("[CommonHelpUtil] Retrieving customised language file");
		String url = codebase+"translations_user/"+getSelectedLanguage()+".txt";
		if (altFile.exists()) {
			// The cached file's timestamp is sent along as a query value.
			url += "?lm="+altFile.lastModified();
		}
		System.out.println("[CommonHelpUtil] Querying "+url);
		System.out.println("[Language] Querying for updated user translations from "+url);
		URL urlobj = new URL(url);
		HttpURLConnection urlobjc = (HttpURLConnection)URLUtil.getURLConnection(urlobj);
		urlobjc.setUseCaches(false);
		int length = urlobjc.getContentLength();
		// A non-200 status or an unknown length means there are no custom strings, so any cached
		// copy is removed.
		if (urlobjc.getResponseCode()!=200 || length<0) {
			urlobjc.disconnect();
			if (altFile.exists())
				altFile.delete();
			return;
		}
		long lastModified = urlobjc.getLastModified();
		byte[] languageFileBytes;
		// Matching timestamps let the cached copy be reused. This works because the saved file's
		// time is set to the server's Last-Modified.
		if (altFile.exists() && lastModified==altFile.lastModified()) {
			System.out.println("[Language] Loading alternative translations from disk");
			urlobjc.disconnect();
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile))) {
				languageFileBytes = StreamUtils.readAll(bis);
			}
		} else {
			//redownload
			System.out.println("[Language] Need to redownload alternative translations");
			try (InputStream urlin = urlobjc.getInputStream()) {
				languageFileBytes = StreamUtils.readAll(urlin);
			} finally {
				try {
					urlobjc.disconnect();
				} catch (Throwable e) { /*ignore*/ }
			}
			// readAll's result is used here before the null test below, so the length is read
			// first.
			System.out.println("[Language] Downloaded "+languageFileBytes.length+" bytes");
			if (languageFileBytes==null || languageFileBytes.length==0) {
				if (altFile.exists())
					altFile.delete();
				return;
			}
			// A failure to save is only logged; the downloaded bytes are still applied for this
			// session.
			try {
				System.out.println("[Language] Saving to "+altFile);
				altFile.getParentFile().mkdirs();
				try (BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(altFile))) {
					fout.write(languageFileBytes);
				}
				// Copies the server time so the equality test above matches on the next run.
				altFile.setLastModified(lastModified);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		//set alternative bundle
		SafeResourceBundle customBundle = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
		// Overlays the current bundle. A later setBundle replaces the bundle and drops this
		// substitution.
		bundle.setSubstitutionBundle(customBundle);
	}
	
	public static boolean exists(String key) {
		// Relies on the bundle returning the key itself when no string exists for it.
		return !get(key).equals(key);
	}
	
	public static void setBundle(String languageID, byte[] resourceBundleData) throws IOException {
		deflangID = languageID;
		bundle = new SafeResourceBundle(new ByteArrayInputStream(resourceBundleData));
		bundleSource = resourceBundleData;
	}
	
	public static SafeResourceBundle getBundle() {
		return bundle;
	}
	
	public static byte[] getBundleSource() {
		return bundleSource;
	}
}

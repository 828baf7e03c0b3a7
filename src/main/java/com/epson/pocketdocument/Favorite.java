/*
 * Keeps a favorites tree in memory as a DOM document: nested directory elements, named by an
 * attribute, and document elements holding their name as text, all under one root element. The
 * constructor loads the tree from a JSON file when that file exists and otherwise from an XML
 * file. Callers move a current-directory path, a list of names from the root, and list, add, move,
 * rename or remove entries relative to it or to an explicit path. Each path-based helper descends
 * one matching directory name per recursive call. Edits change only memory until save writes
 * versioned JSON. A recently-used mode marks the path with a pseudo directory, sends document
 * listings to RecentlyUsed and refuses document put/remove and directory removal.
 */
package com.epson.pocketdocument;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Favorite {
	public static final String RECENTLY_USED_PSEUDO_DIR = "RecentlyUsed";
	/**
	 * Shared instance created lazily by getInstance; every public instance method synchronizes on
	 * it, so calls from several threads are serialized.
	 */
	static Favorite sInstance;
	private Activity mActivity = null;

	// If this is true, currentDirectory is invalid.
	private boolean mIsInRecentlyUsed = false;

	private static final String TAG_ID_FAVORITE_ROOT = "favoriteRoot";
	private static final String TAG_ID_DOCUMENT = "document";
	private static final String TAG_ID_DIRECTORY = "directory";
	private static final String ATTRIBUTE_NAME = "name";
	/**
	 * The whole favorites tree; its document element is the root that every path walk starts from.
	 */
	private Document mDocument = null;
	public static final String JSON_KEY_LAST_UPDATED = "lastUpdated";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_VERSION = "version";
	private static final String JSON_KEY_FAVORITE = "favorite";
	private static final String JSON_KEY_CHILD = "child";

	/**
	 * Seconds since the epoch, set from loaded JSON or by save.
	 */
	private long mLastUpdated = 0;
	/**
	 * Names from the root down to the current directory; empty means the root. It may end with
	 * RECENTLY_USED_PSEUDO_DIR while in recently-used mode.
	 */
	private LinkedList<String> mCurrentDirectory = new LinkedList<>();
	public enum ManipulateResult {
		/** The current dir is 'recently used' that is incapable for file put/delete operations. */
		NOT_AVAILABLE,
		/** The destination directory for a move operation is the same as that of the source document. */
		SAME_LOCATION,
		/** Operation succeeded. */
		FILE_MOVE_SUCCESS,
		/** Already exists. */
		FILE_ALREADY_EXIST,
		/** Could not put a file. */
		FILE_PUT_FAILED,
		/** Succeeded to put a file. */
		FILE_PUT_SUCCESS,
		/** Could not remove a file. */
		FILE_REMOVE_FAILED,
		/** Succeeded to remove a file. */
		FILE_REMOVE_SUCCESS,
		/** Succeeded to move a directory. */
		DIRECTORY_MOVE_SUCCESS,
		/** Already exists. */
		DIRECTORY_ALREADY_EXIST,
		/** Could not make a directory. */
		DIRECTORY_MAKE_FAILED,
		/** Succeeded to make a directory. */
		DIRECTORY_MAKE_SUCCESS,
		/** Could not remove a directory. */
		DIRECTORY_REMOVE_FAILED,
		/** Succeeded to remove a directory. */
		DIRECTORY_REMOVE_SUCCESS,
		/** Could not rename a directory. */
		DIRECTORY_RENAME_FAILED,
		/** Succeeded to rename a directory. */
		DIRECTORY_RENAME_SUCCESS,
	};

	/**
	 * Only the first call builds the instance, so the Activity passed later is ignored and the
	 * first one is kept for RecentlyUsed lookups.
	 */
	public static synchronized Favorite getInstance(Activity activity) {
		if(sInstance == null) {
			sInstance = new Favorite(activity);
		}

		return sInstance;
	}

	private Favorite(Activity activity) {
		mActivity = activity;
		LocalFiles files = new LocalFiles();
		// The JSON file takes precedence; the XML file is read only when no JSON file exists, and
		// either reader falls back to an empty root on failure.
		if (files.getFavoriteJsonFile().exists()) {
			readJson(files.getFavoriteJsonPath());
		} else {
			readXml(files.getFavoriteXmlPath());
		}
	}

	/**
	 * Constructs a child before adding.
	 */
	private void readJsonNest(JSONObject eJson, Element eXml, Document dXml) throws JSONException {
		// A name that is present but not a string (for example a number) becomes an empty name; a
		// missing "name" key makes get throw, which aborts the whole load in readJson.
		String name = "";
		if (eJson.get(JSON_KEY_NAME) instanceof String) {
			name = (String) eJson.get(JSON_KEY_NAME);
		}

		// The presence of a "child" key alone decides the kind: with it the entry is a directory,
		// without it a document.
		boolean isDirectory = eJson.has(JSON_KEY_CHILD);
		if (isDirectory) {
			Object childObj = eJson.get(JSON_KEY_CHILD);
			// A "child" value that is not an array drops the entry entirely; no element is created
			// for it.
			if(childObj != null && childObj instanceof JSONArray) {
				JSONArray childJson = eJson.getJSONArray(JSON_KEY_CHILD);

				Element childXml = dXml.createElement(TAG_ID_DIRECTORY);
				childXml.setAttribute(ATTRIBUTE_NAME, name);

				// The directory is filled recursively before being attached, so its whole subtree
				// is built first.
				for (int i = 0 ; i < childJson.length() ; i++) {
					JSONObject c = childJson.getJSONObject(i);
					readJsonNest(c, childXml, dXml);
				}

				eXml.appendChild(childXml);
			}
		} else {
			Element childXml = dXml.createElement(TAG_ID_DOCUMENT);
			childXml.setTextContent(name);

			eXml.appendChild(childXml);
		}
	}

	private void readJson(String path) {
		File file = new File(path);
		// A missing or zero-length file yields an empty tree rather than null.
		if (!file.exists() || file.length() <= 0) {
			mDocument = createEmptyFavoriteXml();
			return;
		}

		byte[] buffer;
		InputStream input = null;
		try {
			// The buffer is sized to the file length and the whole file is decoded as one JSON
			// object.
			buffer = new byte[(int)file.length()];
			input = new FileInputStream(file);
			input.read(buffer);
			input.close();
		} catch (FileNotFoundException e) {
			mDocument = createEmptyFavoriteXml();
			e.printStackTrace();
			return;
		} catch (IOException e) {
			mDocument = createEmptyFavoriteXml();
			e.printStackTrace();
			return;
		}

		try {
			// Delegates to the JSONObject overload, which decides whether mDocument is replaced.
			readJson(new JSONObject(new String(buffer)));
		} catch (JSONException e) {
			mDocument = createEmptyFavoriteXml();
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the tree from JSON into a fresh Document and assigns it to mDocument only at the
	 * end, so a failure midway never leaves a half-built tree in place. Example input:
	 * {"version":"1.0","favorite":[{"name":"a"},{"name":"X","child":[]}]} gives a root with
	 * document "a" and empty directory "X".
	 */
	public synchronized void readJson(JSONObject json) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document xml = null;
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			xml = builder.newDocument();

			JSONObject j = json;
			String version = j.getString(JSON_KEY_VERSION);
			// Any version other than "1.0" discards the current tree and replaces it with an empty
			// root.
			if (!version.equals("1.0")) {
				mDocument = createEmptyFavoriteXml();
				return;
			}

			// lastUpdated is optional; when absent the previous mLastUpdated value is kept.
			try {
				mLastUpdated = j.getLong(JSON_KEY_LAST_UPDATED);
			} catch(JSONException e) {
			}

			Element topElement = xml.createElement(TAG_ID_FAVORITE_ROOT);

			JSONArray jArray = j.getJSONArray(JSON_KEY_FAVORITE);
			int jsonLength = jArray.length();
			for (int i = 0; i < jsonLength; i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				readJsonNest(jObject, topElement, xml);
			}

			xml.appendChild(topElement);
		} catch (JSONException e) {
			e.printStackTrace();
			// On malformed JSON an already loaded tree is kept; only when nothing was loaded yet
			// is an empty root created.
			if (mDocument == null) {
				mDocument = createEmptyFavoriteXml();
			}
			return;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}

		mDocument = xml;
	}

	/**
	 * Reads JSON from a file, folds it into the current tree and saves. A missing or empty file,
	 * or a read error, returns without saving, while unparsable JSON is rethrown as an unchecked
	 * exception.
	 */
	public synchronized void merge(String path) {
		File file = new File(path);
		if (!file.exists() || file.length() <= 0) {
			return;
		}

		byte[] buffer;
		InputStream input = null;
		try {
			buffer = new byte[(int)file.length()];
			input = new FileInputStream(file);
			input.read(buffer);
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		try {
			mergeJson(new JSONObject(new String(buffer)));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Reached after any mergeJson return, including a version mismatch, so the tree is written
		// and mLastUpdated refreshed even when nothing was merged.
		this.save();
	}

	/**
	 * Adds entries from JSON into the existing tree in place, so any nodes appended before a
	 * JSONException stay in the tree. Example: tree root {doc "a", dir X{doc "b"}} merged with
	 * [{"name":"a"},{"name":"X","child":[{"name":"c"}]}] gives root {doc "a", dir X{"b","c"}}.
	 */
	public synchronized void mergeJson(JSONObject json) {
		if(mDocument == null) {
			return;
		}
		try {
			JSONObject j = json;
			String version = j.getString(JSON_KEY_VERSION);
			if (!version.equals("1.0")) {
				return;
			}

			// Works on the live document rather than a copy; the later reassignment to mDocument
			// changes nothing.
			Document xml = mDocument;
			Element topElement = xml.getDocumentElement();

			JSONArray jArray = j.getJSONArray(JSON_KEY_FAVORITE);
			int jsonLength = jArray.length();
			for (int i = 0; i < jsonLength; i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				mergeJsonNest(jObject, topElement, xml);
			}

			mDocument = xml;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Merges one JSON entry under eXml: documents are skipped when a same-named document already
	 * sits in the same parent, and directories are matched by name so their children merge
	 * recursively instead of duplicating the directory.
	 */
	private void mergeJsonNest(JSONObject eJson, Element eXml, Document dXml) throws JSONException {
		String name = "";
		if (eJson.get(JSON_KEY_NAME) instanceof String) {
			name = (String) eJson.get(JSON_KEY_NAME);
		}

		boolean isDirectory = eJson.has(JSON_KEY_CHILD);
		if (!isDirectory) {
			// Only direct children of this parent are searched, so the same document name may
			// still appear in other directories.
			NodeList children = eXml.getChildNodes();
			boolean isSameNameNodeFound = false;
			for (int i = 0; i < children.getLength(); i++) {
				Node curNode = children.item(i);
				if (curNode instanceof Element) {
					Element element = (Element)curNode;
					if (element.getTagName().equals(TAG_ID_DOCUMENT)) {
						if (element.getTextContent().equals(name)) {
							isSameNameNodeFound = true;
							break;
						}
					}
				}
			}

			// child is not found, so just add the node to eXml.
			if (!isSameNameNodeFound) {
				Element childXml = dXml.createElement(TAG_ID_DOCUMENT);
				childXml.setTextContent(name);

				eXml.appendChild(childXml);
			}

			return;
		}
		else {
			Object childObj = eJson.get(JSON_KEY_CHILD);
			// A directory entry whose "child" is not an array is ignored.
			if(childObj != null && childObj instanceof JSONArray) {
				JSONArray childJson = eJson.getJSONArray(JSON_KEY_CHILD);

				NodeList children = eXml.getChildNodes();
				boolean isSameNameDirectoryFound = false;
				Element seekedChild = null;
				for (int i = 0; i < children.getLength(); i++) {
					Node curNode = children.item(i);
					if (curNode instanceof Element) {
						// When the loop breaks, seekedChild holds the same-named directory that
						// the children are merged into.
						seekedChild = (Element)curNode;
						if (seekedChild.getTagName().equals(TAG_ID_DIRECTORY)) {
							if (seekedChild.getAttribute(ATTRIBUTE_NAME).equals(name)) {
								isSameNameDirectoryFound = true;
								break;
							}
						}
					}
				}

				if (isSameNameDirectoryFound) {
					for (int i = 0 ; i < childJson.length() ; i++) {
						JSONObject c = childJson.getJSONObject(i);
						mergeJsonNest(c, seekedChild, dXml);
					}
					return;
				}

				// Directory having the same name of node was not found, so create it and add.
				Element childXml = dXml.createElement(TAG_ID_DIRECTORY);
				childXml.setAttribute(ATTRIBUTE_NAME, name);

				// The new directory is filled before it is appended, matching how readJsonNest
				// builds subtrees.
				for (int i = 0 ; i < childJson.length() ; i++) {
					JSONObject c = childJson.getJSONObject(i);
					mergeJsonNest(c, childXml, dXml);
				}

				eXml.appendChild(childXml);
			}
		}

	}

	/**
	 * Compares the tree with a JSON favorites object without regard to order: the root child
	 * counts must match, then each JSON entry must have a same-named counterpart at the root. Any
	 * version other than "1.0" or any JSONException gives false.
	 */
	public synchronized boolean isEqualTo(JSONObject json) {
		if (mDocument == null) {
			return false;
		}
		try {
			JSONObject j = json;
			String version = j.getString(JSON_KEY_VERSION);
			if (!version.equals("1.0")) {
				return false;
			}

			Document xml = mDocument;
			Element topElement = xml.getDocumentElement();

			JSONArray jArray = j.getJSONArray(JSON_KEY_FAVORITE);
			if (topElement == null) {
				return false;
			}

			int jsonLength = jArray.length();
			NodeList nodeList = topElement.getChildNodes();

			// getChildNodes counts every child node of the root, not only element children.
			if(jsonLength != nodeList.getLength()) {
				return false;
			}

			for (int i = 0; i < jsonLength; i++) {
				JSONObject jObject = jArray.getJSONObject(i);

				if(equalJsonNest(jObject, topElement, xml) == false) {
					return false;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Checks one JSON entry against the children of eXml. A document matches when a same-named
	 * document child exists; a directory must have a same-named directory child with the same
	 * child count, and each of its JSON children must in turn match under it.
	 */
	private boolean equalJsonNest(JSONObject eJson, Element eXml, Document dXml) throws JSONException {
		String name = "";
		if (eJson.get(JSON_KEY_NAME) instanceof String) {
			name = (String) eJson.get(JSON_KEY_NAME);
		}
		boolean isSameNameNodeFound = false;
		/**
		 * A document
		 */
		boolean isDirectory = eJson.has(JSON_KEY_CHILD);
		if (!isDirectory) {
			NodeList children = eXml.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node curNode = children.item(i);
				if (curNode instanceof Element) {
					Element element = (Element)curNode;
					if (element.getTagName().equals(TAG_ID_DOCUMENT)) {
						if (element.getTextContent().equals(name)) {
							isSameNameNodeFound = true;
							break;
						}
					}
				}
			}

			return isSameNameNodeFound;
		}
		/**
		 * A directory
		 */
		else {
			Object childObj = eJson.get(JSON_KEY_CHILD);
			if(childObj != null && childObj instanceof JSONArray) {
				JSONArray childJson = eJson.getJSONArray(JSON_KEY_CHILD);

				NodeList children = eXml.getChildNodes();
				Element seekedChild = null;
				for (int i = 0; i < children.getLength(); i++) {
					Node curNode = children.item(i);
					if (curNode instanceof Element) {
						seekedChild = (Element)curNode;
						if (seekedChild.getTagName().equals(TAG_ID_DIRECTORY)) {
							if (seekedChild.getAttribute(ATTRIBUTE_NAME).equals(name)) {
								isSameNameNodeFound = true;
								break;
							}
						}
					}
				}
				// No element children at all means no counterpart can exist.
				if(seekedChild == null) {
					return false;
				}

				if (seekedChild.getChildNodes().getLength() != childJson.length()) {
					return false;
				}

				if (isSameNameNodeFound) {
					for (int i = 0 ; i < childJson.length() ; i++) {
						JSONObject c = childJson.getJSONObject(i);
						if( equalJsonNest(c, seekedChild, dXml) == false) {
							return false;
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the XML form of the tree. A missing file or a document element not named favoriteRoot
	 * gives an empty root; an XML parse error does too. Parser-configuration and I/O errors return
	 * without assigning mDocument.
	 */
	private void readXml(String path) {
		File file = new File(path);
		if (!file.exists()) {
			mDocument = createEmptyFavoriteXml();
			return;
		}

		Document xml = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			xml = builder.parse(file);
			Element topElement = xml.getDocumentElement();
			if (!topElement.getTagName().equals(TAG_ID_FAVORITE_ROOT)) {
				mDocument = createEmptyFavoriteXml();
				return;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			mDocument = createEmptyFavoriteXml();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		mDocument = xml;
	}

	/**
	 * Builds a Document containing only the root element; returns null only when no
	 * DocumentBuilder can be configured.
	 */
	private Document createEmptyFavoriteXml() {
		DocumentBuilderFactory xmlDocumentBuilderFactory
		= DocumentBuilderFactory.newInstance();
		DocumentBuilder xmlDocumentBuilder;
		try {
			xmlDocumentBuilder = xmlDocumentBuilderFactory.newDocumentBuilder();
			Document xml = xmlDocumentBuilder.newDocument();
			Element topElement = xml.createElement(TAG_ID_FAVORITE_ROOT);
			xml.appendChild(topElement);
			return xml;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Serializes mDocument to the path with a Transformer built without a stylesheet, which copies
	 * the DOM unchanged; the file is created first when absent.
	 */
	private void writeXml(String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = factory.newTransformer();
			DOMSource domSource = new DOMSource(mDocument);
			StreamResult xmlFile = new StreamResult(file);
			transformer.transform(domSource, xmlFile);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (TransformerException e) {
			e.printStackTrace();
			return;
		}
	}

	public synchronized long getLastUpdated() {
		return mLastUpdated;
	}

	/**
	 * Returns the value of the "name" attribute, or an empty string when the element has none.
	 */
	private static String getDirectoryName(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (a.getNodeName().equals(JSON_KEY_NAME)) {
				return a.getNodeValue();
			}
		}

		return "";
	}

	private static void buildJsonArray(Element topElement, JSONArray jArray, JSONObject jObject)
	throws JSONException {
		// Directory elements carry the name attribute; document elements have none and get their
		// name from the text-node branch below.
		if (topElement.hasAttributes()) {
			jObject.put(JSON_KEY_NAME, getDirectoryName(topElement));
		}

		NodeList childNodes = topElement.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element)node;
				JSONObject childObject = new JSONObject();
				JSONArray childArray = new JSONArray();
				buildJsonArray(childElement, childArray, childObject);

				// Directories always get a "child" array, even an empty one, so readJsonNest reads
				// them back as directories and empty directories survive a save/load round trip.
				if (childElement.getNodeName().equals(TAG_ID_DIRECTORY)) {
					childObject.put(JSON_KEY_CHILD, childArray);
					jArray.put(childObject);
				} else {
					jArray.put(childObject);
				}
			}
			// This is needed because if a document element has a value,
			// This information is stored as document element's text node.
			else if (node.getNodeType() == Node.TEXT_NODE && jObject != null) {
				// The root call passes a null jObject, so text directly under the root is skipped.
				jObject.put(JSON_KEY_NAME, node.getNodeValue());
			}
		}
	}

	/**
	 * Writes the JSON form of the tree to the path; an I/O failure closes the writer and is
	 * rethrown as an unchecked exception, so save can throw.
	 */
	private void writeJson(String path) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		JSONObject jObject = toJSONObject();

		FileWriter filewriter = null;
		try {
			filewriter = new FileWriter(file);
			filewriter.write(jObject.toString());
			filewriter.close();
		} catch (IOException e) {
			if (filewriter != null) {
				try {
					filewriter.close();
				} catch (IOException ignored) {
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Produces the persisted format: version "1.0", a fresh lastUpdated in seconds and the
	 * "favorite" array built from the root's children.
	 */
	public synchronized JSONObject toJSONObject(){
		Document xml = mDocument;
		Element topElement = xml.getDocumentElement();

		JSONObject jObject = new JSONObject();
		JSONArray jArray = new JSONArray();
		try {
			jObject.put(JSON_KEY_VERSION, "1.0");
			// The timestamp is taken at conversion time, not copied from mLastUpdated.
			jObject.put(JSON_KEY_LAST_UPDATED, System.currentTimeMillis() / 1000);
			buildJsonArray(topElement, jArray, null);
			jObject.put(JSON_KEY_FAVORITE, jArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject;
	}

	/**
	 * The only path that persists the tree; makeDirectory, renameDirectory, putDocument and the
	 * remove methods change memory only, so callers call save afterwards to keep their edits.
	 */
	public synchronized void save() {
		LocalFiles files = new LocalFiles();
		mLastUpdated = System.currentTimeMillis() / 1000;
		writeJson(files.getFavoriteJsonPath());
	}

	/**
	 * False while in recently-used mode, because the pseudo directory name occupies the path.
	 */
	public synchronized boolean isInRootDirectory() {
		return ((mCurrentDirectory.size() > 0) ? false : true);
	}

	// @param list is from the root to the current dir.
	public synchronized boolean isInDirectory(LinkedList<String> list) {
		// Paths of different length can never match; otherwise names are compared position by
		// position.
		if(mCurrentDirectory.size() != list.size()) {
			return false;
		}

		for (int i = 0; i < mCurrentDirectory.size(); i++) {
			if (!mCurrentDirectory.get(i).equals(list.get(i))) {
				return false;
			}
		}

		return true;
	}

	public synchronized boolean isInRecentlyUsed() {
		return mIsInRecentlyUsed;
	}

	/**
	 * Appending the pseudo name means changeDirectoryToParent later pops it and clears the flag.
	 */
	public synchronized void changeDirectoryToRecentlyUsed() {
		mIsInRecentlyUsed = true;
		mCurrentDirectory.addLast(RECENTLY_USED_PSEUDO_DIR);
	}

	/**
	 * Returns a copy so callers cannot change the navigation state through the list.
	 */
	public synchronized LinkedList<String> getCurrentDirectory() {
		return new LinkedList<String>(mCurrentDirectory);
	}

	/**
	 * Descends one level only when a directory of that name exists under the current path; an
	 * unknown name leaves the path unchanged without any signal.
	 */
	public synchronized void changeDirectory(String directoryName) {
		mIsInRecentlyUsed = false;

		// The flag is cleared first because getDirectoryList returns an empty list while it is
		// set.
		if (this.getDirectoryList().contains(directoryName)) {
			mCurrentDirectory.addLast(directoryName);
		}
	}

	/**
	 * Popping the last name also leaves recently-used mode when that name is the pseudo directory;
	 * at the root nothing changes.
	 */
	public synchronized void changeDirectoryToParent() {
		mIsInRecentlyUsed = false;
		if (mCurrentDirectory.isEmpty() != true) {
			mCurrentDirectory.removeLast();
		}
	}

	public synchronized void changeDirectoryToRoot() {
		mIsInRecentlyUsed = false;
		mCurrentDirectory.clear();
	}

	/**
	 * Walks the remaining names from element, reusing existing directories and creating missing
	 * ones, so intermediate directories along the path are created as needed. Example: remaining
	 * [A,B] with only A present descends into A, creates B, then returns DIRECTORY_MAKE_SUCCESS on
	 * the empty list.
	 */
	private Favorite.ManipulateResult makeDirectory(Element element, LinkedList<String> remaining) {
		if (remaining.isEmpty()) {
			return ManipulateResult.DIRECTORY_MAKE_SUCCESS;
		}

		// pollFirst consumes the caller's list, which is why the public overload passes a copy of
		// mCurrentDirectory.
		String name = remaining.pollFirst();
		NodeList childNodes = element.getChildNodes();

		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						// Only an existing last path component is reported as already existing;
						// existing intermediate directories are just entered.
						if (remaining.isEmpty()) {
							// The directory already exists.
							Log.d("Favorite", "# directory already exist");
							return ManipulateResult.DIRECTORY_ALREADY_EXIST;
						}

						Favorite.ManipulateResult r
						= makeDirectory(childNode, remaining);
						return r;
					}
				}
			}
		}

		// Couldn't find the same name, so create one and call recursively.
		Element newElement = mDocument.createElement(TAG_ID_DIRECTORY);
		// Reached when no same-named directory exists at this level; the new element is appended
		// before recursing into it with the rest of the path.
		newElement.setAttribute(ATTRIBUTE_NAME, name);
		element.appendChild(newElement);
		Favorite.ManipulateResult result = makeDirectory(newElement, remaining);
		return result;
	}

	/**
	 * Creates name inside the current directory by walking the current path plus the new name from
	 * the root.
	 */
	public synchronized Favorite.ManipulateResult makeDirectory(String name) {
		LinkedList<String> parents = new LinkedList<String>(mCurrentDirectory);
		parents.addLast(name);

		Favorite.ManipulateResult r = makeDirectory(mDocument.getDocumentElement(), parents);
		return r;
	}

	/**
	 * Walks parents down to the target directory, then renames its child directory oldName to
	 * newName. A missing path component or a missing oldName gives DIRECTORY_RENAME_FAILED.
	 */
	private synchronized Favorite.ManipulateResult renameDirectory(
			Element element, String oldName, String newName, List<String> parents) {

		NodeList childNodes = element.getChildNodes();

		// The collision check runs before the rename search, so renaming a directory to its own
		// name returns DIRECTORY_ALREADY_EXIST.
		if (parents.isEmpty()) {
			// Check if this directory has a directory having the same name with 'newName'
			for (int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element e = (Element)node;
					if (e.getTagName().equals(TAG_ID_DIRECTORY)) {
						if (e.getAttribute(ATTRIBUTE_NAME).equals(newName)) {
							// A directory named 'newName' already exists.
							return ManipulateResult.DIRECTORY_ALREADY_EXIST;
						}
					}
				}
			}

			for (int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
						if (childNode.getAttribute(ATTRIBUTE_NAME).equals(oldName)) {
							childNode.setAttribute(ATTRIBUTE_NAME, newName);
							return Favorite.ManipulateResult.DIRECTORY_RENAME_SUCCESS;
						}
					}
				}
			}

			return ManipulateResult.DIRECTORY_RENAME_FAILED;
		}

		// subList views walk the path without changing the caller's list, which here may be
		// mCurrentDirectory itself.
		String name = parents.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						return renameDirectory(childNode, oldName, newName, parents.subList(1, parents.size()));
					}
				}
			}
		}
		return ManipulateResult.DIRECTORY_RENAME_FAILED;
	}

	/**
	 * Renames 'oldName' to 'newName' that are located in the current directory.
	 * Note that @mCurrentDirectory is not affected.
	 */
	public synchronized ManipulateResult renameDirectory(String oldName, String newName) {
		return renameDirectory(mDocument.getDocumentElement(), oldName, newName, mCurrentDirectory);
	}

	/**
	 * Returns the names of the directory children at the end of the path; any unknown name on the
	 * path gives an empty list.
	 */
	private synchronized LinkedList<String> getDirectoryList(Element element, List<String> parents) {
		NodeList childNodes = element.getChildNodes();

		if (parents.isEmpty()) {
			LinkedList<String> list = new LinkedList<String>();
			for (int i = 0 ; i <  childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
						list.add(childNode.getAttribute(ATTRIBUTE_NAME));
					}
				}
			}
			return list;
		}

		String name = parents.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						return getDirectoryList(childNode, parents.subList(1, parents.size()));
					}
				}
			}
		}

		return new LinkedList<String>();
	}

	/**
	 * While in recently-used mode both public listings of directories return an empty list.
	 */
	public synchronized LinkedList<String> getDirectoryList(LinkedList<String> parents) {
		if (mIsInRecentlyUsed) {
			return new LinkedList<String>();
		}

		return getDirectoryList(mDocument.getDocumentElement(), parents);
	}

	public synchronized java.util.LinkedList<String> getDirectoryList() {
		if (mIsInRecentlyUsed) {
			return new LinkedList<String>();
		}

		return getDirectoryList(mDocument.getDocumentElement(), mCurrentDirectory);
	}

	/**
	 * Same walk as getDirectoryList but collects the text of document children at the end of the
	 * path.
	 */
	private LinkedList<String> getDocumentList(Element element, List<String> parents) {
		NodeList childNodes = element.getChildNodes();

		if (parents.isEmpty()) {
			LinkedList<String> list = new LinkedList<String>();
			for (int i = 0 ; i <  childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DOCUMENT)) {
						list.add(childNode.getTextContent());
					}
				}
			}
			return list;
		}

		String name = parents.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						return getDocumentList(childNode, parents.subList(1, parents.size()));
					}
				}
			}
		}

		return new LinkedList<String>();
	}

	/**
	 * In recently-used mode the document list comes from RecentlyUsed instead of the tree.
	 */
	public synchronized LinkedList<String> getDocumentList() {
		if (mIsInRecentlyUsed) {
			return RecentlyUsed.getInstance(mActivity).getDocumentList();
		}

		return this.getDocumentList(mDocument.getDocumentElement(), mCurrentDirectory);
	}

	public synchronized LinkedList<String> getDocumentList(LinkedList<String> parents) {
		if (mIsInRecentlyUsed) {
			return RecentlyUsed.getInstance(mActivity).getDocumentList();
		}

		return this.getDocumentList(mDocument.getDocumentElement(), parents);
	}


	/**
	 * Depth-first walk collecting document names from parents and every directory below it; the
	 * Set collapses a name that appears in several directories into one entry.
	 */
	private Set<String> doGetAllDocuments(LinkedList<String> parents) {
		Set<String> total = new HashSet<String>();

		total.addAll(getDocumentList(parents));
		LinkedList<String> dirList = getDirectoryList(parents);
		for(String  str: dirList) {
			LinkedList<String> list = new LinkedList<String>(parents);
			list.add(str);
			total.addAll(doGetAllDocuments(list));
		}

		return total;
	}

	/**
	 * Starts from the root, so the result covers the whole tree.
	 */
	public synchronized Set<String> getAllDocuments() {
		return doGetAllDocuments(new LinkedList<String>());
	}

	/**
	 * True only for equal length and equal names at every position.
	 */
	private boolean identifyDirectoryList(LinkedList<String> fromList, LinkedList<String> toList) {
		if (fromList.size() != toList.size()) {
			return false;
		}

		for (int i  = 0 ; i < fromList.size() ; i++) {
			if (!fromList.get(i).equals(toList.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Moves a document from the directory 'fromList' to the current directory.
	 * In other words, this function puts the document into the current directory and removes it from 'fromList'.
	 */
	public synchronized Favorite.ManipulateResult moveDocument(LinkedList<String> fromList, String docname) {
		// Moving within the same directory is refused before any change is made.
		if (identifyDirectoryList(fromList, mCurrentDirectory)) {
			return ManipulateResult.SAME_LOCATION;
		}

		// The document is added to the current directory first; if that fails (NOT_AVAILABLE,
		// FILE_ALREADY_EXIST or FILE_PUT_FAILED) the source is left untouched and that result is
		// returned.
		Favorite.ManipulateResult result = putDocument(docname);
		if (result != Favorite.ManipulateResult.FILE_PUT_SUCCESS) {
			return result;
		}

		// A recently-used source is not a real directory, so there is nothing to remove from it.
		if (fromList.contains(RECENTLY_USED_PSEUDO_DIR)) {
			// It's fine even if there is no 'docname' in the old directory.
			// So, just leave.
			return ManipulateResult.FILE_MOVE_SUCCESS;
		}

		// Removal runs against the tree with the explicit source path, which must not pass through
		// the pseudo directory.
		result = removeDocument(fromList, docname);
		if (result != Favorite.ManipulateResult.FILE_REMOVE_SUCCESS) {
			return result;
		}

		return ManipulateResult.FILE_MOVE_SUCCESS;

	}

	/**
	 * Walks parents to the target directory and appends a document element there. A same-named
	 * document already present gives FILE_ALREADY_EXIST; an unknown path gives FILE_PUT_FAILED.
	 */
	private Favorite.ManipulateResult putDocument(Element element, String docname, List<String> parents) {
		NodeList childNodes = element.getChildNodes();

		if (parents.isEmpty()) {
			for (int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DOCUMENT)) {
						if (childNode.getTextContent().equals(docname)) {
							return ManipulateResult.FILE_ALREADY_EXIST;
						}
					}
				}
			}

			Element newElement = mDocument.createElement(TAG_ID_DOCUMENT);
			newElement.setTextContent(docname);
			element.appendChild(newElement);
			return ManipulateResult.FILE_PUT_SUCCESS;
		}

		String name = parents.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						return putDocument(childNode, docname, parents.subList(1, parents.size()));
					}
				}
			}
		}

		return ManipulateResult.FILE_PUT_FAILED;
	}

	/**
	 * Refused with NOT_AVAILABLE in recently-used mode; otherwise puts into the directory named by
	 * parents.
	 */
	public synchronized Favorite.ManipulateResult putDocument(List<String> parents, String docname) {
		if (mIsInRecentlyUsed) {
			return ManipulateResult.NOT_AVAILABLE;
		}

		return putDocument(mDocument.getDocumentElement(), docname, parents);
	}

	public synchronized Favorite.ManipulateResult putDocument(String docname) {
		if (mIsInRecentlyUsed) {
			return ManipulateResult.NOT_AVAILABLE;
		}

		// Uses a copy of the current path, so the walk cannot disturb navigation state.
		return putDocument(this.getCurrentDirectory(), docname);
	}

	/**
	 * Removes the first document named 'docname' from the directory given by 'parents'.
	 */
	private Favorite.ManipulateResult removeDocument(Element element, String docname, List<String> parents) {
		// Returns right after removing a match, so only the first same-named document in the
		// target directory is removed and the live NodeList's shift after removal does not matter.
		NodeList childNodes = element.getChildNodes();

		if (parents.isEmpty()) {
			for (int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DOCUMENT)) {
						if (childNode.getTextContent().equals(docname)) {
							element.removeChild(childNode);
							return ManipulateResult.FILE_REMOVE_SUCCESS;
						}
					}
				}
			}

			return ManipulateResult.FILE_REMOVE_FAILED;
		}

		String name = parents.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						return removeDocument(childNode, docname, parents.subList(1, parents.size()));
					}
				}
			}
		}

		return ManipulateResult.FILE_REMOVE_FAILED;
	}

	/**
	 * Refused with NOT_AVAILABLE in recently-used mode.
	 */
	public synchronized Favorite.ManipulateResult removeDocument(List<String> parents, String docname) {
		if (mIsInRecentlyUsed) {
			return ManipulateResult.NOT_AVAILABLE;
		}
		return removeDocument(mDocument.getDocumentElement(), docname, parents);
	}
	/* remove documents in directories recursively. */
	private void removeDocumentRecursively(Element element, String docname) {
		// Removes every document with this name anywhere below element, descending into each
		// directory. Non-directory children are compared by text content.
		NodeList childNodes = element.getChildNodes();

		for (int i = 0 ; i < childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childElement = (Element)node;
				if (childElement.getTagName().equals(TAG_ID_DIRECTORY)) {
					removeDocumentRecursively(childElement, docname);
				} else {
					if (childElement.getTextContent().equals(docname)) {
						element.removeChild(childElement);
						// The NodeList is live, so removing a child shifts the later ones down one
						// index; stepping i back examines the node that moved into the removed
						// slot.
						i--;
					}
				}
			}
		}

		return;
	}
	/**
	 * Not blocked by recently-used mode and never saves; it acts on the whole tree from the root.
	 */
	public synchronized void removeDocumentRecursively(String docname) {
		removeDocumentRecursively(mDocument.getDocumentElement(), docname);
	}

	/**
	 * Removes from the current directory; refused with NOT_AVAILABLE in recently-used mode.
	 */
	public synchronized Favorite.ManipulateResult removeDocument(String docname) {
		if (mIsInRecentlyUsed) {
			return ManipulateResult.NOT_AVAILABLE;
		}

		return removeDocument(this.getCurrentDirectory(), docname);
	}

	/**
	 * Walks remaining to the parent of the directory to delete. When one name is left, the first
	 * matching child directory is detached, which takes its whole subtree with it; an unknown name
	 * is silently ignored.
	 */
	private void removeDirectory(Element element, List<String> remaining) {
		NodeList childNodes = element.getChildNodes();

		if (remaining.size() == 1) {
			String name = remaining.get(0);
			for (int i = 0 ; i <  childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
						if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
							// Recursively removes this directory (enabled by DOM).
							element.removeChild(childNode);
							return;
						}
					}
				}
			}
			return; // Couldn't find a dir to delete.
		}
		String name = remaining.get(0);
		for (int i = 0 ; i <  childNodes.getLength() ; i++) {
			Node node = childNodes.item(i);
			if (node instanceof Element) {
				Element childNode = (Element)node;
				if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
					if (childNode.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						// The loop continues after recursing, so every same-named directory at
						// this level is searched for the rest of the path.
						removeDirectory(childNode, remaining.subList(1, remaining.size()));
					}
				}
			}
		}
	}

	/**
	 * Silently does nothing in recently-used mode, and nothing is reported when the path does not
	 * exist.
	 */
	public synchronized void removeDirectory(List<String> remaining) {
		if (mIsInRecentlyUsed) {
			return;
		}

		removeDirectory(mDocument.getDocumentElement(), remaining);
	}

	public synchronized void removeDirectory(String dirname) {
		if (mIsInRecentlyUsed) {
			return;
		}

		// The directory to delete is named relative to the current path.
		LinkedList<String> list = new LinkedList<String>(this.getCurrentDirectory());
		list.add(dirname);
		removeDirectory(list);
	}

	/**
	 * Breadth-first listing: collects documents of every directory at one level, then recurses
	 * with all of their subdirectories. Example: root {doc "a", dir X{doc "b"}} gives ["a","b"].
	 * Duplicates are kept, and the list is built in the caller-supplied documents list.
	 */
	private List<String> listAllDescendantDocuments(List<Element> directories, List<String> documents) {
		List<Element> nextTargets = new LinkedList<Element>();

		for (Element targetDirectory : directories) {
			NodeList childNodes = targetDirectory.getChildNodes();
			for (int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element childNode = (Element)node;
					if (childNode.getTagName().equals(TAG_ID_DOCUMENT)) {
						documents.add(childNode.getTextContent());
					} else if (childNode.getTagName().equals(TAG_ID_DIRECTORY)) {
						nextTargets.add(childNode);
					}

				}
			}
		}

		// An empty next level ends the recursion and returns the accumulated list.
		if(nextTargets.isEmpty() == false) {
			return listAllDescendantDocuments(nextTargets, documents);
		}

		return documents;
	}

	/**
	 * Finds the directory named by the path from the root, then lists every document under it. An
	 * unknown name gives an empty list, and an empty path lists the whole tree because e stays the
	 * root.
	 */
	public synchronized List<String> listAllDescendantDocuments(LinkedList<String> remaining) {
		if (mIsInRecentlyUsed) {
			return this.getDocumentList();
		}

		Element e = mDocument.getDocumentElement();
		NodeList childNodes = e.getChildNodes();

		for(String name : remaining)
		{
			boolean hasFound = false;
			for(int i = 0 ; i < childNodes.getLength() ; i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					// e is reused as the cursor; after a successful break it is the matched
					// directory whose children are searched for the next name.
					e = (Element)node;

					if(e.getTagName().equals(TAG_ID_DIRECTORY) == false) {
						continue;
					}

					if (e.getAttribute(ATTRIBUTE_NAME).equals(name)) {
						childNodes = e.getChildNodes();
						hasFound = true;
						break;
					}
				}
			}

			if(hasFound == false) {
				// not found
				return new LinkedList<String>();
			}
		}

		// When the loop finishes, e is the directory at the end of the path.
		LinkedList<Element> list = new LinkedList<Element>();
		list.add(e);
		return listAllDescendantDocuments(list, new LinkedList<String>());
	}

	/**
	 * The directory is named relative to the current path, so this lists a child directory's
	 * contents.
	 */
	public synchronized List<String> listAllDescendantDocuments(String directoryName) {
		if (mIsInRecentlyUsed) {
			return this.getDocumentList();
		}

		LinkedList<String> list = new LinkedList<String>(this.getCurrentDirectory());
		list.addLast(directoryName);
		return listAllDescendantDocuments(list);
	}

	/**
	 * Lists every document in the tree, level by level from the root; in recently-used mode it
	 * returns the RecentlyUsed list instead.
	 */
	public synchronized List<String> listAllDescendantDocuments() {
		if (mIsInRecentlyUsed) {
			return this.getDocumentList();
		}

		Element e = mDocument.getDocumentElement();
		LinkedList<Element> list = new LinkedList<Element>();
		list.add(e);
		return listAllDescendantDocuments(list, new LinkedList<String>());
	}
}

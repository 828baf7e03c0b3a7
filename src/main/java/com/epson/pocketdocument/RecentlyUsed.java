/*
 * Keeps recently used document ids in an XML DOM, one document element per id with a time
 * attribute, ordered newest first. One shared instance is created lazily from the path that
 * LocalFiles supplies, and its constructor loads that file or starts an empty list. Edits change
 * only the in-memory tree until save writes the whole tree back to the file. Every instance method
 * synchronises on the instance.
 */
package com.epson.pocketdocument;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** 最近使用した資料 (新しい順) を recently_used.xml に保持する */
public class RecentlyUsed {
	/**
	 * Set by the first getInstance call; later calls ignore their context.
	 */
	static RecentlyUsed sInstance;

	private static final String TAG_ID_RECENTLY_USED_ROOT = "recentlyUsedRoot";
	private static final String TAG_ID_DOCUMENT = "document";
	private static final String ATTRIBUTE_TIME = "time";
	private final String mPath;
	private Document mDocument = null;

	/**
	 * Class-level synchronisation keeps two threads from building two instances.
	 */
	public static synchronized RecentlyUsed getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new RecentlyUsed(new LocalFiles(context).getRecentlyUsedXmlPath());
		}

		return sInstance;
	}

	private RecentlyUsed(String path) {
		mPath = path;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			File file = new File(path);
			if (file.exists()) {
				try {
					mDocument = builder.parse(file);
					if (mDocument.getDocumentElement().getTagName().equals(TAG_ID_RECENTLY_USED_ROOT)) {
						return;
					}
				} catch (SAXException | IOException e) {
					e.printStackTrace();
				}
			}
			// A missing, broken or foreign file starts an empty list.
			mDocument = builder.newDocument();
			mDocument.appendChild(mDocument.createElement(TAG_ID_RECENTLY_USED_ROOT));
		} catch (ParserConfigurationException e) {
			// A parser configuration failure can't be handled here, so it surfaces as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/** Document ids, newest first. The list is a copy. */
	public synchronized LinkedList<String> getDocumentList() {
		LinkedList<String> list = new LinkedList<>();
		// Takes the text of each child of the root in document order, which is newest first.
		for (Node n = mDocument.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			list.add(n.getTextContent());
		}
		return list;
	}

	/** Moves the id to its place by time, e.g. to the top when time is now. */
	public synchronized void putDocument(String id, long time) {
		// Removing the id first keeps ids unique, so putting an existing id moves it instead of
		// duplicating it.
		removeDocument(id);
		Element root = mDocument.getDocumentElement();
		Node n = root.getFirstChild();
		// Skips the entries that are strictly newer. For example, with times 300, 200 and 100 and
		// a time of 250, the loop stops at 200 and the new entry lands second. On a tie, the new
		// entry goes ahead of the older equal one.
		while (n != null && Long.parseLong(((Element) n).getAttribute(ATTRIBUTE_TIME)) > time) {
			n = n.getNextSibling();
		}
		Element e = mDocument.createElement(TAG_ID_DOCUMENT);
		e.setAttribute(ATTRIBUTE_TIME, Long.toString(time));
		e.setTextContent(id);
		// A null n, when the list is empty or every entry is newer, appends the entry at the end.
		root.insertBefore(e, n);
	}

	public synchronized void removeDocument(String id) {
		Element root = mDocument.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Matches the whole text exactly, and only the first match is removed.
			if (n.getTextContent().equals(id)) {
				root.removeChild(n);
				// Returning right after removal also avoids stepping on from a node that is no
				// longer in the tree.
				return;
			}
		}
	}

	public synchronized void save() {
		try {
			// Serialises the whole document with a default Transformer and overwrites the file; a
			// failure is only logged.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(mDocument), new StreamResult(new File(mPath)));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
}

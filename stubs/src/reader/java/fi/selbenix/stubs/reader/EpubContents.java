// Stand-in for the page-based EPUB reader and the EPUB3 reader (renderers not rebuilt here): reads the
// title and the table of contents of an EPUB file for StandInReaderActivity.
package fi.selbenix.stubs.reader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The title and chapters of an EPUB file, read with the JDK's zip and XML parsers:
 * META-INF/container.xml names the package document (OPF); its dc:title is the title, its spine the
 * reading order, and the chapters are the entries of its navigation document (EPUB 3: the manifest
 * item with the "nav" property) or else of its NCX (EPUB 2: the spine's toc).
 */
final class EpubContents {
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String OPS = "http://www.idpf.org/2007/ops";

    /** One entry of the table of contents. */
    static final class Chapter {
        final String title;
        /** The chapter's document, a path in the file (without a fragment). */
        final String path;
        /** The id of the document in the package's manifest; its path when the manifest does not list it. */
        final String id;
        /** Where the document is in the reading order; -1 when the spine does not list it. */
        final int spineIndex;

        Chapter(String title, String path, String id, int spineIndex) {
            this.title = title;
            this.path = path;
            this.id = id;
            this.spineIndex = spineIndex;
        }
    }

    final String title;
    final List<Chapter> chapters;

    private EpubContents(String title, List<Chapter> chapters) {
        this.title = title;
        this.chapters = chapters;
    }

    static EpubContents read(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Element rootfile = first(parse(zip, "META-INF/container.xml"), "*", "rootfile");
            if (rootfile == null) throw new IOException("No rootfile in META-INF/container.xml");
            String opfPath = rootfile.getAttribute("full-path");
            Document opf = parse(zip, opfPath);
            Element titleElement = first(opf, DC, "title");
            String title = titleElement != null ? titleElement.getTextContent().trim() : "";

            Map<String, Element> items = new HashMap<>();
            Map<String, String> ids = new HashMap<>();
            String navPath = null;
            NodeList itemList = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < itemList.getLength(); i++) {
                Element item = (Element) itemList.item(i);
                items.put(item.getAttribute("id"), item);
                ids.put(resolve(opfPath, item.getAttribute("href")), item.getAttribute("id"));
                if ((" " + item.getAttribute("properties") + " ").contains(" nav ")) {
                    navPath = resolve(opfPath, item.getAttribute("href"));
                }
            }
            List<String> spine = new ArrayList<>();
            NodeList itemrefs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < itemrefs.getLength(); i++) {
                Element item = items.get(((Element) itemrefs.item(i)).getAttribute("idref"));
                if (item != null) spine.add(resolve(opfPath, item.getAttribute("href")));
            }

            List<Chapter> chapters = new ArrayList<>();
            if (navPath != null) {
                Element nav = navElement(parse(zip, navPath));
                NodeList links = nav != null ? nav.getElementsByTagNameNS("*", "a") : null;
                for (int i = 0; links != null && i < links.getLength(); i++) {
                    Element link = (Element) links.item(i);
                    addChapter(chapters, spine, ids, link.getTextContent(), resolve(navPath, link.getAttribute("href")));
                }
            } else {
                Element spineElement = first(opf, "*", "spine");
                Element ncxItem = spineElement != null ? items.get(spineElement.getAttribute("toc")) : null;
                if (ncxItem == null) throw new IOException("No navigation document or NCX in " + opfPath);
                String ncxPath = resolve(opfPath, ncxItem.getAttribute("href"));
                NodeList points = parse(zip, ncxPath).getElementsByTagNameNS("*", "navPoint");
                for (int i = 0; i < points.getLength(); i++) {
                    Element point = (Element) points.item(i);
                    Element text = first(point, "text");
                    Element content = first(point, "content");
                    if (text != null && content != null) {
                        addChapter(chapters, spine, ids, text.getTextContent(), resolve(ncxPath, content.getAttribute("src")));
                    }
                }
            }
            return new EpubContents(title, chapters);
        }
    }

    private static void addChapter(List<Chapter> chapters, List<String> spine, Map<String, String> ids, String title, String path) {
        chapters.add(new Chapter(title.trim().replaceAll("\\s+", " "), path, ids.getOrDefault(path, path), spine.indexOf(path)));
    }

    /** The nav element of the table of contents (epub:type="toc"), else the first one. */
    private static Element navElement(Document document) {
        NodeList navs = document.getElementsByTagNameNS("*", "nav");
        for (int i = 0; i < navs.getLength(); i++) {
            Element nav = (Element) navs.item(i);
            if ("toc".equals(nav.getAttributeNS(OPS, "type"))) return nav;
        }
        return navs.getLength() > 0 ? (Element) navs.item(0) : null;
    }

    /** [href], relative to the document at [base], as a path in the file, without its fragment. */
    private static String resolve(String base, String href) {
        int hash = href.indexOf('#');
        String target = hash >= 0 ? href.substring(0, hash) : href;
        return URI.create("epub:/" + base).resolve(target).getPath().substring(1);
    }

    private static Element first(Document document, String namespace, String name) {
        NodeList list = document.getElementsByTagNameNS(namespace, name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** The first descendant of [element] named [name] (any namespace). */
    private static Element first(Element element, String name) {
        NodeList list = element.getElementsByTagNameNS("*", name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static Document parse(ZipFile zip, String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) throw new IOException("No " + path + " in the EPUB");
        try (InputStream input = zip.getInputStream(entry)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // No DTD is fetched: the documents need none to be read.
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            return builder.parse(input);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read " + path + ": " + e.getMessage(), e);
        }
    }
}

/*
 * Command-line demo that stores a sample document, renders it as a PDF under "images", then
 * queries stored documents, rendering each (format from the first argument, default png) and
 * printing its XML.
 */
package nl.welrirel.sys.provman.interfaces;

import java.util.List;

import nl.welrirel.sys.provman.methods.Document;

abstract class ProvmanSample {

  public static void main(String[] args)
  {
	// prepare class
	ProvmanPersistence pm = ProvmanPersistence.instance();
	pm.init();
	
	Document doc = ProvmanPersistence.createSample2();
	pm.toDB(doc);
	if (doc == null)
		return;
	pm.toGraph(doc,"images","pdf","AE",null);
	try {
		Thread.sleep(1000);
	}
	catch (InterruptedException x) {
		// Restores the interrupt flag that catching the exception cleared.
		Thread.currentThread().interrupt();
	}

	// print the queried documents
	String format="png";
	if (args.length > 0 && args[0] != null)
		format = args[0];
	List<Document> docs = pm.executeQuery("from Document where DocumentKey=180");
	int i=0;
	for(Document document : docs) {
		// The check happens before the increment, so at most 50 documents are handled.
		if (i++>=50) break;
		pm.toGraph(document,"images",format, "",null);
		System.out.println(ProvmanPersistence.toXML(document));
		try {
			Thread.sleep(1000);
		}
		catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
	pm.shutdown();
  }

}

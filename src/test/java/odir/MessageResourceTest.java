/*
 * Checks that MessageResource reads messages for a language from a class odir_<language> in a jar
 * on java.class.path, using the language array for texts and the format array for argument order.
 */
package odir;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageResourceTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	@Test
	public void messageClassInJarOnClassPath() throws Exception {
		String class_path=System.getProperty("java.class.path");
		String source="package odir; public class odir_tst { public String[] tst={\"Greeting=Hello from tst\"}; public String[] format={\"Greeting=1,0\"}; }";

		MessageResource.setLanguage("tst");
		// Without that class, the key itself comes back and the arguments are joined in the order
		// given.
		assertEquals("Greeting",MessageResource.getMessage("Greeting"));
		assertEquals("AB",MessageResource.getFormattedMessage("Greeting","A","B"));
		System.setProperty("java.class.path",CommandTest.compile(folder.getRoot(),"odir/odir_tst",source,"messages.jar").getPath());
		try {
			MessageResource.setLanguage("tst");
			assertEquals("Hello from tst",MessageResource.getMessage("Greeting"));
			// Format "1,0" swaps the arguments, so A and B give "BA".
			assertEquals("BA",MessageResource.getFormattedMessage("Greeting","A","B"));
		}finally {
			// Restoring the path and the default language keeps the test language out of other
			// tests.
			System.setProperty("java.class.path",class_path);
			MessageResource.setLanguage(Locale.getDefault().getISO3Language());
		}
	}
}

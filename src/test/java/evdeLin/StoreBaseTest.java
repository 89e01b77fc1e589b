/*
 * Checks how StoreBase turns a resource folder into setup values, page locators, variables, test
 * cases, hooks and step groups. Each test writes its files to a fresh folder through load, which
 * empties the new store's test case and hook lists, points ResourceLoc at the folder and calls
 * prepareSetup; the assertions then read the store's maps and lists.
 */
package evdeLin;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.testng.annotations.Test;

/**
 * Loads files written to a new folder under target/, as the program loads src/test/resources/.
 */
public class StoreBaseTest {

	// Writes each name and text pair under a new folder and loads that folder
	private StoreBase load(String... namesAndTexts) throws IOException {
		Path dir = Files.createTempDirectory(Path.of("target"), "kmdv");
		// Arguments come as name and text pairs; an odd count throws on namesAndTexts[i + 1].
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Path file = dir.resolve(namesAndTexts[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, namesAndTexts[i + 1]);
		}
		StoreBase store = new StoreBase();
		// Entries the new store already holds are dropped, so the assertions see only this
		// folder's files.
		store.testCaseMap.clear();
		store.beforeTestList.clear();
		store.afterTestList.clear();
		// The slash is needed because file names are appended to ResourceLoc directly.
		store.ResourceLoc = dir + "/";
		store.prepareSetup(store.ResourceLoc + "Setup.kmdv");
		return store;
	}

	@Test
	public void setupIsWrittenWithDefaultsOrRead() throws IOException {
		// From an empty folder, the five files and folders below are expected to be written, with
		// a parallel count of 2 and one empty tag.
		StoreBase store = load();
		for (String name : List.of("Setup.kmdv", "Pages", "TestCases", "Hooks.kmdv", "GroupSteps.kmdv")) {
			assertTrue(new File(store.ResourceLoc + name).exists(), name);
		}
		assertEquals(store.parallelCount, 2);
		assertEquals(store.tagss, List.of(""));

		// Tags are split at commas, and the space after a comma is expected to be dropped.
		store = load("Setup.kmdv", "PageDir ={Pages}\nTestCaseDir ={TestCases}\nParallel ={4}\nTags ={smoke, fast}");
		assertEquals(store.parallelCount, 4);
		assertEquals(store.tagss, List.of("smoke", "fast"));
	}

	@Test
	public void pagesGiveLocatorsKindsAndVariables() throws IOException {
		// The unknown kind shape is expected to leave Login.odd without a locator.
		StoreBase store = load("Pages/Login.kmdv", "|Find| ${go} :{xpath} #{//button}\n|FindAll| ${links} :{CSS} #{a}\n"
				+ "|Variable| ${user} #{Ann}\n|Find| ${odd} :{shape} #{round}\n");
		assertEquals(store.locators.get("Login.go"), By.xpath("//button"));
		assertEquals(store.getElement("Login.go"), "Find:By.xpath: //button");
		assertEquals(store.getElement("Login.links"), "FindAll:By.cssSelector: a");
		assertEquals(store.variables.get("Login.user"), "Ann");
		assertFalse(store.locators.containsKey("Login.odd"));
	}

	@Test
	public void testCasesAreNamedFromTheirPathAndFilteredByTags() throws IOException {
		String[] files = { "TestCases/Login.kmdv", "@Tags={smoke}\n|open| .{x}", "TestCases/Shop/Cart.kmdv",
				"@Tags={regression}\n|open| .{x}", "TestCases/Blocks.kmdv",
				"-TestCase::A-\n@Tags={smoke}\n|open| .{x}\n-TestEnd-\n-TestCase::B-\n@Tags={regression}\n|open| .{x}\n-TestEnd-" };
		// A file without blocks gives one case, a subfolder adds _Shop, and each -TestCase:: block
		// is named block_file.
		assertEquals(load(files).testCaseMap.keySet(), Set.of("Login", "Cart_Shop", "A_Blocks", "B_Blocks"));

		String[] tagged = Arrays.copyOf(files, files.length + 2);
		tagged[files.length] = "Setup.kmdv";
		tagged[files.length + 1] = "PageDir ={Pages}\nTestCaseDir ={TestCases}\nTags ={smoke}";
		assertEquals(load(tagged).testCaseMap.keySet(), Set.of("Login", "A_Blocks"));
	}

	@Test
	public void hooksAndStepGroupsAreStoredWithTagsAndNames() throws IOException {
		StoreBase store = load("Hooks.kmdv", "-Hooks::BeforeTest-\n@Tags={smoke}\n|open| .{x}\n-BeforeTestEnd-\n"
				+ "-Hooks::AfterTest-\n|close|\n-AfterTestEnd-", "GroupSteps.kmdv",
				"-Steps::Login-\n|click| ${Home.go}\n-StepsEnd-\n-Steps::LoginAdmin-\n|click| ${Home.admin}\n-StepsEnd-");
		// Hook bodies are kept as the raw text between the markers, including the tags line.
		assertEquals(store.beforeTestList, List.of("\n@Tags={smoke}\n|open| .{x}\n"));
		assertEquals(store.afterTestList, List.of("\n|close|\n"));
		assertEquals(store.stepGroupsMap.get("Login"), "\n|click| ${Home.go}\n");
	}
}

/*
 * Loads a file-based test setup into memory, where a setup file gives the page folder, test case
 * folder, tag filter and parallel count, and the constructor then reads page files, test case
 * files, hook blocks and step groups into the maps below. prepareSetup fixes the order: storeSetup
 * must run first, because the folder fields and tagss it sets are read by preparePage,
 * storeTestCases and prepareTestCases. Page lines become locator and variable entries keyed
 * "Page.name", and test bodies become testCaseMap entries keyed by a name built from their path.
 * Hooks and step groups are kept as raw text for the runner to execute.
 */
package evdeLin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

public class StoreBase {

	/**
	 * Every other location is built on this relative prefix, so all folders resolve against the
	 * process's working directory.
	 */
	protected String ResourceLoc = "src/test/resources/";

	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor passes it to prepareSetup.
	 */
	protected String SetupFileLoc = ResourceLoc + "Setup.kmdv";
	/**
	 * Kept when the setup's Parallel value is empty; TestBase uses it as the data provider thread
	 * count.
	 */
	protected int parallelCount = 2;
	protected String PageDir;
	protected String TestCaseDir;

	/**
	 * Tags from the setup file; a non-empty first element turns on tag filtering of test cases.
	 */
	protected List<String> tagss;

	/**
	 * Absolute path of each page file mapped to its full text.
	 */
	protected TreeMap<String, String> pagesMap = new TreeMap<String, String>();
	/**
	 * Keys are "Page.name"; for Find lines the value is the keyword between the first two pipes,
	 * for Variable lines it is the text in #{...}.
	 */
	protected TreeMap<String, String> variables = new TreeMap<String, String>();
	protected TreeMap<String, By> locators = new TreeMap<String, By>();
	/**
	 * Test name mapped to the step text run for it; these keys are what the data provider hands to
	 * each test run.
	 */
	protected TreeMap<String, String> testCaseMap = new TreeMap<String, String>();
	/**
	 * Test name mapped to its TestNG status code.
	 */
	protected TreeMap<String, Integer> testResultMap = new TreeMap<String, Integer>();
	protected ArrayList<String> beforeTestList = new ArrayList<String>();
	protected ArrayList<String> afterTestList = new ArrayList<String>();
	/**
	 * Group name mapped to the step text run in its place.
	 */
	protected TreeMap<String, String> stepGroupsMap = new TreeMap<String, String>();

//	constructor to load the setup
	public StoreBase() {
		prepareSetup(SetupFileLoc);
	}

//	To get Location of the test case file based on the test case name
	public String getTestCase(String TCNAme) {
		// Only builds the path; the file need not exist.
		File tCName = new File(TestCaseDir + "/" + TCNAme);

		return tCName.getAbsolutePath();
	}

//	To load the whole setup ,pages & test cases to memory at once
	public void prepareSetup(String SetupFileLoc) {

		try {
			File SetupFile = new File(SetupFileLoc);
			String fileAsString = Files.readString(Path.of(SetupFile.getAbsolutePath()));
			String[] fileAsLines = fileAsString.split("\n");
			storeSetup(fileAsLines);
		} catch (IOException e) {
			try {
				// No setup file yet - a default one is created
				FileWriter write = new FileWriter(SetupFileLoc);
				// With this default, read back below, PageDir becomes "src/test/resources/Pages",
				// TestCaseDir "src/test/resources/TestCases", parallelCount 2, and no tag filter
				// applies.
				write.write("PageDir ={Pages}");
				write.write("\n");
				write.write("TestCaseDir ={TestCases}");
				write.write("\n");
				write.write("Parallel ={2}"); 
				write.write("\n");
				write.write("Tags ={}");
				write.close();
				File SetupFile = new File(SetupFileLoc);
				String fileAsString = Files.readString(Path.of(SetupFile.getAbsolutePath()));
				String[] fileAsLines = fileAsString.split("\n");
				storeSetup(fileAsLines);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

//		To Load pages to memory
		File pageFolder = new File(PageDir + "/");

		// mkdir creates only the last folder, so the resources folder must already exist for this
		// to succeed.
		if (!pageFolder.isDirectory()) {
			pageFolder.mkdir();
		}
		preparePage(pageFolder);

//		To Load test cases to memory
		File testFolder = new File(TestCaseDir + "/");

		if (!testFolder.isDirectory()) {
			testFolder.mkdir();
		}
		storeTestCases(testFolder);
		storeHooks();
		storeStepGroups();
	}

//	To read page & test case locations, tags and parallel count from the setup lines
	public void storeSetup(String[] fileAsString) {
		for (String line : fileAsString) {
			// Checks run in this order and match anywhere in the lowercased line, so a line
			// holding both "page" and "tag" sets PageDir; for example "PageDir ={Pages}" gives
			// "src/test/resources/Pages".
			if (line.toLowerCase().contains("page")) {
				PageDir = ResourceLoc + giveBetween(line, "={", "}");
			} else if (line.toLowerCase().contains("testcase")) {
				TestCaseDir = ResourceLoc + giveBetween(line, "={", "}");
			} else if (line.toLowerCase().contains("tag")) {

				// Spaces are dropped as in test tags. "Tags ={}" gives a list holding one empty
				// string, because splitting "" yields [""]; prepareTestCases checks that first element.
				tagss = Arrays.asList(giveBetween(line, "={", "}").replace(" ", "").split(","));

			} else if (line.toLowerCase().contains("parallel")) {
				// An empty "Parallel ={}" keeps the default 2; a non-numeric value makes parseInt
				// throw NumberFormatException, which the IOException handler in prepareSetup does
				// not catch.
				if (!"".equals(giveBetween(line, "={", "}"))) {
					parallelCount = Integer.parseInt(giveBetween(line, "={", "}"));
				}
			}
		}
	}

	public void preparePage(File pageFolder) {
		// Walks the folder tree depth first; a file is read only if its path contains ".kmdv" and
		// does not contain "hooks" in any letter case.
		for (File file : pageFolder.listFiles()) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".kmdv")) {
					if (!file.getAbsolutePath().toLowerCase().contains("hooks")) {
						try {
							String filePAth = file.getAbsolutePath();
							String fileAsString = Files.readString(Path.of(file.getAbsolutePath()));
							// substringBetween gives null when there is no text between two pipes,
							// so a file without steps is left out.
							if (giveBetween(fileAsString, "|", "|") != null) {
								pagesMap.put(filePAth, fileAsString);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}

			else if (file.isDirectory()) {
				preparePage(file);
			}
		}

		// To Store the Page in Memory to Variables & Locator Map
		storePage();

	}

//	To Store the Page in Memory to Variables & Locator Map
	public void storePage() {

		// Goes over the whole pagesMap on each call, and preparePage calls it once per folder
		// visited, so entries are rebuilt repeatedly with the same values.
		for (String pageLoc : pagesMap.keySet()) {
			// Backslashes become slashes so Windows paths split too; the page name is the file
			// name up to its first dot, e.g. ".../Pages/Login.kmdv" gives "Login".
			String[] pageLocsplits = pageLoc.replace("\\", "/").split("/");
			String pageName = pageLocsplits[pageLocsplits.length -1].split("\\.")[0];	

			String pageObjLines[] = pagesMap.get(pageLoc).split("\n");

			for (String line : pageObjLines) {
				// A Find line needs all of ${name}, :{type} and #{value}; on page Login, "|Find|
				// ${user} :{id} #{username}" stores variables "Login.user" = "Find" and locators
				// "Login.user" = By.id("username").
				if (line.contains("|Find|") || line.contains("|FindAll|")) {
					if (line.contains("${")) {
						if (line.contains(":{")) {
							if (line.contains("#{")) {

								variables.put(pageName + "." + giveBetween(line, "${", "}"), giveBetween(line, "|", "|"));

								// The type is matched ignoring case; an unknown type prints a
								// message and stores no locator, though the variables entry above
								// is already in place.
								switch (giveBetween(line, ":{", "}").toLowerCase()) {
								case "xpath":
									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.xpath(giveBetween(line, "#{", "}")));
									break;
								case "id":
									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.id(giveBetween(line, "#{", "}")));
									break;
								case "name":
									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.name(giveBetween(line, "#{", "}")));
									break;
								case "linktext":

									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.linkText(giveBetween(line, "#{", "}")));
									break;
								case "classname":

									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.className(giveBetween(line, "#{", "}")));
									break;
								case "css":

									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.cssSelector(giveBetween(line, "#{", "}")));
									break;
								case "partiallinktext":

									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.partialLinkText(giveBetween(line, "#{", "}")));
									break;
								case "tagname":

									locators.put(pageName + "." + giveBetween(line, "${", "}"),
											By.tagName(giveBetween(line, "#{", "}")));
									break;
								default:
									System.out.println(giveBetween(line, ":{", "}") + " is not Valid Locator");

								}

							}
						}
					}
				}

				// Variable lines share the "Page.name" keys with Find lines, so whichever of the
				// two comes later sets the value in variables.
				if (line.contains("|Variable|")) {

					if (line.contains("${")) {
						if (line.contains("#{")) {

							variables.put(pageName + "." + giveBetween(line, "${", "}"), giveBetween(line, "#{", "}"));

						}
					}

				}
			}
		}
	}

//	To load the test case files from the folder and its sub folders
	public void storeTestCases(File testFolder) {
		// Same filter and depth-first walk as preparePage; each file's absolute path and text go
		// to prepareTestCases.
		for (File file : testFolder.listFiles()) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".kmdv")) {
					if (!file.getAbsolutePath().toLowerCase().contains("hooks")) {
						try {
							String filePAth = file.getAbsolutePath();
							String fileAsString = Files.readString(Path.of(filePAth));
							prepareTestCases(filePAth, fileAsString);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}

			else if (file.isDirectory()) {
				storeTestCases(file);
			}

		}
	}

//	To Prepare Test Case
	public void prepareTestCases(String linePath, String line) {

		// A file with these markers holds several named cases; otherwise the whole file is one
		// case.
		if (line.contains("-TestCase::") && line.contains("-TestEnd-")) {
			// A name runs from "-TestCase::" to the next "-", so a case name cannot contain "-".
			String[] testNames = StringUtils.substringsBetween(line, "-TestCase::", "-");

			for (String caseName : testNames) {
				// For TestCases/login/Valid.kmdv holding "-TestCase::Ok- ... -TestEnd-", the key
				// is "Ok_Valid_login"; several bodies under one name overwrite each other, leaving
				// the last.
				String[] caseBodies = StringUtils.substringsBetween(line, "-TestCase::" + caseName + "-", "-TestEnd-");
				for (String caseBody : caseBodies) {
					if (giveBetween(caseBody, "|", "|") != null) {
						// Filtering applies only when the first setup tag is non-empty; a case
						// without "@Tags={" is then dropped, because getTag returns false for it.
						if (!"".equals(tagss.get(0))) {
							if (getTag(caseBody)) {
								testCaseMap.put(caseName + "_" + modifyTestName(linePath), caseBody);
							}
						} else {
							testCaseMap.put(caseName + "_" + modifyTestName(linePath), caseBody);
						}
					}
				}
			}

		} else {
			// The key is modifyTestName alone, e.g. "Valid_login".
			if (giveBetween(line, "|", "|") != null) {
				if (!"".equals(tagss.get(0))) {
					if (getTag(line)) {
						testCaseMap.put(modifyTestName(linePath), line);
					}
				} else {
					testCaseMap.put(modifyTestName(linePath), line);
				}
			}
		}
	}

//	To Load Hooks in Memory
	public void storeHooks() {
		try {
			File file = new File(ResourceLoc + "Hooks.kmdv");

			String filePAth = file.getAbsolutePath();
			String line = Files.readString(Path.of(filePAth));

			// The "TestEnd-" check is met by either "-BeforeTestEnd-" or "-AfterTestEnd-".
			if (line.contains("-Hooks::") && line.contains("TestEnd-")) {
				String[] beforeBlocks = giveAllBetween(line, "-Hooks::BeforeTest-", "-BeforeTestEnd-");
				for (String block : beforeBlocks) {
					beforeTestList.add(block);
				}
				String[] afterBlocks = giveAllBetween(line, "-Hooks::AfterTest-", "-AfterTestEnd-");
				for (String block : afterBlocks) {
					afterTestList.add(block);
				}

			}

		} catch (IOException e) {
			try {

				// No hooks file yet - an empty one is created
				FileWriter write = new FileWriter(ResourceLoc + "Hooks.kmdv");

				write.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

	}

//	To Load the Steps for Reusability
	public void storeStepGroups() {
		try {
			File file = new File(ResourceLoc + "GroupSteps.kmdv");

			String filePAth = file.getAbsolutePath();
			String line = Files.readString(Path.of(filePAth));

			if (line.contains("-Steps::") && line.contains("StepsEnd-")) {
				String[] groupNames = giveAllBetween(line, "-Steps::", "-");
				for (String groupName : groupNames) {
					// The text after the group name's closing "-" up to "-StepsEnd-". Only the last
					// block is kept for a name that is met again.
					String[] groupSteps = giveAllBetween(line, "-Steps::" + groupName + "-", "-StepsEnd-");
					for (String steps : groupSteps) {
						stepGroupsMap.put(groupName, steps);
					}
				}

			}

		} catch (IOException e) {
			try {

				// No step groups file yet - an empty one is created
				FileWriter write = new FileWriter(ResourceLoc + "GroupSteps.kmdv");

				write.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

	}

	public boolean getTag(String line) {
		// Only the first "@Tags={...}" in the text is read. With setup "Tags ={smoke, reg}" and a
		// case "@Tags={ reg }", "reg" matches because spaces are removed on both sides.
		if (line.contains("@Tags={")) {
			String[] splitTags = giveBetween(line, "@Tags={", "}").replace(" ", "").split(",");
			for (String stag : splitTags) {
				if (tagss.contains(stag)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

//	To build the test name from the path parts below the test case folder, last part first
	public String modifyTestName(String Path) {

		// split takes a regular expression and cuts the absolute path at the relative folder path:
		// ".../src/test/resources/TestCases/login/Valid.kmdv" leaves "login/Valid.kmdv", giving
		// "login_Valid" and then "Valid_login".
		String[] splits = Path.replace("\\", "/").split(TestCaseDir + "/");
		String testNAMES = splits[1].split("\\.")[0].replace("/", "_");
		// Underscores inside a file name are split and reversed as well, so "a_b.kmdv" at the
		// folder root gives "b_a".
		String[] testName = testNAMES.split("_");
		String TName = testName[testName.length - 1];
		for (int i = testName.length - 2; i >= 0; i--) {
			TName = TName + "_" + testName[i];
		}
		return TName;
	}

	public String giveBetween(String line, String before, String after) {
		// Gives null when either marker is missing, which is what callers test for.
		return StringUtils.substringBetween(line, before, after);

	}

	public String[] giveAllBetween(String line, String before, String after) {
		// Gives null rather than an empty array when nothing matches.
		return StringUtils.substringsBetween(line, before, after);

	}

	public String getElement(String elementName) {
		// Joins the variables value and the locator's toString with ":"; a name missing from
		// either map shows as "null" in its place.
		return (variables.get(elementName) + ":" + locators.get(elementName));
	}
}

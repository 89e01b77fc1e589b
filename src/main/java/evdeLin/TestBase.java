/*
 * Runs each loaded test case as one TestNG test: the data provider hands out testCaseMap keys,
 * runTest looks up the case's steps, and readTestCases wraps them in the matching before and after
 * hooks. A WebDriver is passed through runSteps and the hooks as a return value, so an "open" step
 * in a hook can supply the browser the test body then uses. BeforeMethod stores the current key in
 * a ThreadLocal, so that getTestName, which TestNG reads through ITest, and the result recording
 * in AfterMethod refer to the test running on that thread.
 */
package evdeLin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.TreeSet;

import org.openqa.selenium.WebDriver;
import org.testng.ITest;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * TestNG Test class, which inherits StepBase for steps and test cases
 * management.
 */
public class TestBase extends StepBase implements ITest {

	public void stepProcess(String line) {

		// Keywords are matched ignoring case; any other keyword goes to customMethod, with the
		// ".{...}" arguments on the line when there are any.
		switch (giveBetween(line, "|", "|").toLowerCase()) {
		case "click":

			stepClick(line);

			return;

		case "type":

			stepType(line);

			return;

		case "sleep":

			stepSleep(line);

			return;

		}

		// giveAllBetween gives null when the line has no ".{...}", which selects the call without
		// arguments.
		if (giveAllBetween(line, ".{", "}") != null) {
			customMethod(giveBetween(line, "|", "|").toLowerCase(), giveAllBetween(line, ".{", "}"));
		} else {
			customMethod(giveBetween(line, "|", "|").toLowerCase());
		}
	}

	@BeforeSuite
	public void setupClassName(ITestContext context)

	{
		// Runs after the constructor loaded the setup, so parallelCount holds the setup's Parallel
		// value.
		context.getCurrentXmlTest().getSuite().setDataProviderThreadCount(parallelCount);
		context.getCurrentXmlTest().getSuite().setPreserveOrder(false);
	}

//	Data Provider
	@DataProvider(name = "path", parallel = true)
	public Object[] pathLocations() {
		// TreeMap keys come out sorted; with parallel=true, TestNG runs them on up to the thread
		// count set in setupClassName.
		return testCaseMap.keySet().toArray();
	}

//	Test method, run once for each test case
	@Test(dataProvider = "path")
	public void runTest(String path) {
		readTestCases(path);
	}

	private ThreadLocal<String> testName = new ThreadLocal<String>();

	@BeforeMethod(alwaysRun = true)
	public void BeforeMethod(Object[] testData) {
		// TestNG passes the test method's parameters here; the first is the testCaseMap key.
		if (testData.length > 0) {
			testName.set(testData[0].toString());
		}
	}

//	Store the result of each test method
	@AfterMethod(alwaysRun = true)
	public void AfterMethod(ITestResult result) {
		if (getTestName() != null) {
			// Parallel tests finish on several threads at once
			synchronized (testResultMap) {
				testResultMap.put(getTestName(), result.getStatus());
			}
		}
	}

//	After suite summary
	@AfterSuite(alwaysRun = true)
	public void AfterSuite() {
		Collection<Integer> values = testResultMap.values();
		// The TreeSet gives each status once in ascending order, and frequency counts it across
		// all values; statuses other than these three print nothing.
		TreeSet<Integer> copy = new TreeSet<Integer>();
		copy.addAll(values);
		for (int status : copy) {
			switch (status) {
			case ITestResult.SUCCESS:
				System.out.println("SUCCESS = " + Collections.frequency(values, status));
				break;
			case ITestResult.SKIP:
				System.out.println("SKIP  = " + Collections.frequency(values, status));
				break;
			case ITestResult.FAILURE:
				System.out.println("FAILURE  = " + Collections.frequency(values, status));
				break;
			}
		}
	}

//	Test name of the current thread

	public String getTestName() {
		return testName.get();

	}

//	To Run steps
	public WebDriver runSteps(WebDriver wdmdriver, String[] testObjLines) {

		for (String line : testObjLines) {
			// Lines without a "|keyword|" pair, such as case markers and tag lines, are skipped.
			if (giveBetween(line, "|", "|") != null) {
				if (giveBetween(line, "|", "|").equalsIgnoreCase("open")) {
					// The new driver replaces the current one for all later steps and is returned
					// to the caller.
					wdmdriver = stepOpen(line);
				} else if (giveBetween(line, "|", "|").equalsIgnoreCase("close")) {
					wdmdriver.quit();
					System.out.println("Closing Browser Instance - # " + getTestName() + " #");
				} else if (containsStep(giveBetween(line, "|", "|"))) {
					// The group's lines run with the same driver, and the driver they end with is
					// carried back.
					wdmdriver = runSteps(wdmdriver, stepGroupsMap.get(giveBetween(line, "|", "|")).split("\n"));
				} else {
					stepProcess(line);
				}
			}
		}
		return wdmdriver;

	}

	public WebDriver beforeHooks(String[] testCaseTags) {
		// The driver starts null, so the first open step, in a hook or in the test, supplies the
		// browser.
		WebDriver wdmdriver = null;

		for (String btl : beforeTestList) {
			for (String tct : testCaseTags) {

				// A tagged hook runs once if its tag text contains any test tag as a substring,
				// e.g. "smoke,reg" contains "reg"; a test without tags has the single tag "",
				// which every tagged hook contains. An untagged hook runs once.
				if (giveBetween(btl, "@Tags={", "}") != null) {
					if (giveBetween(btl, "@Tags={", "}").contains(tct.trim())) {
						wdmdriver = runSteps(wdmdriver, btl.split("\n"));
						break;
					}
				} else {
					if (giveBetween(btl, "@Tags={", "}") == null) {
						wdmdriver = runSteps(wdmdriver, btl.split("\n"));
						break;
					}
				}
			}
		}
		return wdmdriver;
	}

	public WebDriver afterHooks(WebDriver wdmdriver, String[] testCaseTags) {
		// Same matching as beforeHooks, starting from the driver the test steps left.
		for (String atl : afterTestList) {
			for (String tct : testCaseTags) {

				if (giveBetween(atl, "@Tags={", "}") != null) {
					if (giveBetween(atl, "@Tags={", "}").contains(tct.trim())) {
						wdmdriver = runSteps(wdmdriver, atl.split("\n"));
						break;
					}
				} else {
					if (giveBetween(atl, "@Tags={", "}") == null) {
						wdmdriver = runSteps(wdmdriver, atl.split("\n"));
						break;
					}
				}
			}
		}
		return wdmdriver;
	}

//	To start a test step by step
	public void readTestCases(String path) {
		String testCase = testCaseMap.get(path);

		String[] testObjLines = testCase.split("\n");
		// A test without "@Tags={...}" has the tags of "@Tags={}".
		String[] testCaseTags = Objects.toString(giveBetween(testCase, "@Tags={", "}"), "").split(",");
		WebDriver wdmdriver = beforeHooks(testCaseTags);

		// The after hooks also run when a step fails, so that they close its browser
		try {
			wdmdriver = runSteps(wdmdriver, testObjLines);
		} finally {
			wdmdriver = afterHooks(wdmdriver, testCaseTags);
		}
	}

	/**
	 * Reads the file directly under TestCaseDir and runs all of it as one case, without splitting
	 * on -TestCase:: markers or applying the setup's tag filter; read errors are only printed.
	 */
	public void runTestCase(String TCNAme) {
		WebDriver wdmdriver = null;
		try {

			File file = new File(TestCaseDir + "/" + TCNAme);
			String filePAth = file.getAbsolutePath();

			String fileAsString = Files.readString(Path.of(filePAth));
			String[] testCaseTags = Objects.toString(giveBetween(fileAsString, "@Tags={", "}"), "").split(",");
			String[] testObjLines = fileAsString.split("\n");

			wdmdriver = beforeHooks(testCaseTags);

			try {
				wdmdriver = runSteps(wdmdriver, testObjLines);
			} finally {
				wdmdriver = afterHooks(wdmdriver, testCaseTags);
			}

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public boolean containsStep(String key) {

		// Exact, case-sensitive match on the text between the pipes.
		return stepGroupsMap.containsKey(key);
	}

}

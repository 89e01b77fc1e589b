/*
 * Runs the Checks cases in a programmatic TestNG run, capturing the printed summary and collecting
 * results through a listener, then asserts which cases pass, which fail and with what error.
 * Checks replaces the loaded cases with five of its own and adjusts the Home page variables and
 * locators before TestNG runs them.
 */
package evdeLin;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.annotations.Test;

// A user's subclass of TestBase that adds the keyword "shows"
class Checks extends TestBase {
	public Checks() {
		testCaseMap.clear();
		prepareTestCases(TestCaseDir + "/Checks.kmdv", "-TestCase::Typed-\n@Tags={smoke}\n|type| ${Home.name} .{Ann}\n"
				+ "|click| ${Home.go}\n|shows| .{Home.out} .{Hello Ann!}\n-TestEnd-\n"
				+ "-TestCase::Grouped-\n|Greet|\n|shows| .{Home.out} .{Hello World!}\n-TestEnd-\n"
				+ "-TestCase::Wrong-\n@Tags={smoke}\n|shows| .{Home.out} .{Hello Ann}\n-TestEnd-\n"
				+ "-TestCase::Missing-\n@Tags={smoke}\n|click| ${Home.gone}\n-TestEnd-\n"
				+ "-TestCase::Unknown-\n@Tags={smoke}\n|frobnicate| .{x}\n-TestEnd-\n");
		// A second button for the FindAll element Home.go, so that clicking it clicks both
		variables.put("Home.url", variables.get("Home.url") + "<button onclick=\"out.textContent+='!'\">More</button>");
		// Home.gone is a Find element whose id the page lacks, so Missing fails with
		// NoSuchElementException.
		variables.put("Home.gone", "Find");
		locators.put("Home.gone", By.id("gone"));
	}

	/**
	 * Reached from the keyword shows through customMethod, which matches the name ignoring case
	 * and needs exactly two String parameters.
	 */
	public void shows(String element, String text) {
		assertEquals(findElements(element).get(0).getText(), text);
	}
}

/**
 * Runs test cases in Chrome through TestBase as TestNG starts it, with the shipped page, hooks and step group.
 */
public class TestBaseTest {

	@Test
	public void runsTestCasesAndFailsOnlyTheBrokenOnes() {
		TestNG testng = new TestNG();
		testng.setTestClasses(new Class[] { Checks.class });
		TestListenerAdapter listener = new TestListenerAdapter();
		testng.addListener(listener);
		PrintStream out = System.out;
		ByteArrayOutputStream summary = new ByteArrayOutputStream();
		// Stdout is swapped only during the run so the summary can be searched; finally restores
		// it even if run throws.
		System.setOut(new PrintStream(summary, true));
		try {
			testng.run();
		} finally {
			System.setOut(out);
		}

		Map<Object, Throwable> failures = new TreeMap<Object, Throwable>();
		for (ITestResult result : listener.getFailedTests()) {
			// The first parameter is the case name, such as Wrong_Checks.
			failures.put(result.getParameters()[0], result.getThrowable());
		}
		assertEquals(failures.keySet(), Set.of("Missing_Checks", "Unknown_Checks", "Wrong_Checks"));
		// Typed and Grouped pass; Grouped runs its steps through the step group Greet.
		assertEquals(listener.getPassedTests().size(), 2);
		assertTrue(summary.toString().contains("SUCCESS = 2\nFAILURE  = 3"), summary.toString());
		assertTrue(failures.get("Wrong_Checks").getMessage().contains("expected [Hello Ann] but found []"));
		assertTrue(failures.get("Missing_Checks") instanceof NoSuchElementException);
		assertTrue(summary.toString().contains("Closing Browser Instance - # Missing_Checks #"));
		// When no method matches, the error from customMethod names the keyword.
		assertTrue(failures.get("Unknown_Checks").getMessage().contains("frobnicate"));
	}
}

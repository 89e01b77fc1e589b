package evdeLin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;

/**
 * Runs the browser steps of the test cases loaded by StoreBase.
 */
public class StepBase extends StoreBase {

	/**
	 * Per thread, because tests run in parallel and each opens its own browser.
	 */
	protected ThreadLocal<WebDriver> driver = new ThreadLocal<WebDriver>();

//	To open Chrome on this thread and load the url
	public WebDriver stepOpen(String line) {
		driver.set(new ChromeDriver());
		driver.get().get(getValue(giveBetween(line, ".{", "}")));
		return driver.get();
	}

//	To click the element
	public void stepClick(String line) {
		for (WebElement element : findElements(giveBetween(line, "${", "}"))) {
			element.click();
		}
	}

//	To type the text into the element
	public void stepType(String line) {
		String text = getValue(giveBetween(line, ".{", "}"));
		for (WebElement element : findElements(giveBetween(line, "${", "}"))) {
			element.sendKeys(text);
		}
	}

//	To wait the given milliseconds
	public void stepSleep(String line) {
		try {
			Thread.sleep(Long.parseLong(giveBetween(line, ".{", "}")));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

//	To find every match of a FindAll element, or the first match of a Find element
	public List<WebElement> findElements(String elementName) {
		if ("FindAll".equals(variables.get(elementName))) {
			return driver.get().findElements(locators.get(elementName));
		}
		return List.of(driver.get().findElement(locators.get(elementName)));
	}

//	A value naming a page variable stands for its value, any other value for itself
	public String getValue(String value) {
		return variables.getOrDefault(value, value);
	}

//	To run the public method of the running test class named as the keyword, with String arguments
	public void customMethod(String keyword, String... args) {
		for (Method method : getClass().getMethods()) {
			if (method.getName().equalsIgnoreCase(keyword) && method.getParameterCount() == args.length
					&& Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)) {
				try {
					method.invoke(this, (Object[]) args);
					return;
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause().getMessage(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("No method for keyword " + keyword + " with " + args.length + " arguments");
	}
}

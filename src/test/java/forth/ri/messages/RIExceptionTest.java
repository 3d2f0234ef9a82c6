package forth.ri.messages;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * An error report with a missing value or no cause is still made.
 */
class RIExceptionTest {

	@Test
	void missingValuesStillGiveAReport() {
		RIException e = new RIException(RIError.rcerr052, new IOException(), (String) null);
		assertTrue(e.getMessage().contains("rcerr052"), e.getMessage());
		new RIException(RIError.rcerr052).getExceptionStack();
	}
}

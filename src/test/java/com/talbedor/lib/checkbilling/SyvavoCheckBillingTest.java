package com.talbedor.lib.checkbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talbedor.lib.token.SyvavoToken;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyvavoCheckBillingTest {

	/**
	 * The order JSON goes to the server unchanged; the first test compares it with the order field
	 * the server recorded.
	 */
	private static final String ORDER = "{\"orderId\":\"GPA.1\",\"productId\":\"lwpdortmund_gwallet_unlock_all\"}";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(data.getRoot());
		SyvavoCheckBilling.initLib(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sendTransactionReturnsTheServersAnswer() throws Exception {
		// The signature holds '+', '/' and '=', so the recorded field shows that these characters
		// reach the server unchanged.
		PurchaseCheckResults results = SyvavoCheckBilling.sendTransaction(ORDER, "sig+/=", "user 1");

		assertFalse(results.getPurchaseInfo().isSucces());
		Map<String, String> sent = server.checks.get(0);
		assertEquals(ORDER, sent.get("order"));
		assertEquals("sig+/=", sent.get("signature"));
		assertNotNull(sent.get("token"));
		// The token sent must be the one the token class holds or fetches, not just any non-null
		// value.
		assertEquals(SyvavoToken.getOrFetchToken(), sent.get("token"));
		assertEquals("syvavo.dortmund", sent.get("packageName"));
	}

	@Test
	public void sendTransactionGivesNullWhenTheServerErrs() {
		// The request is still sent exactly once, and the server's error answer becomes a null
		// result rather than an object.
		assertNull(SyvavoCheckBilling.sendTransaction(ORDER, "", "user 1"));
		assertEquals(1, server.checks.size());
	}
}

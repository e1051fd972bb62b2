package com.obnetra.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.obnetra.android.QikApp;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

	@Test
	public void givenHostNamesStandUntilTheServerAddressIsSet() {
		assertEquals("http://videoshare.example/api2/", Hosts.api2());
		assertEquals("edge.videoshare.example", Hosts.edge());

		new StaticPreferences(QikApp.context()).setServerAddress("localhost:8080");
		assertEquals("http://localhost:8080/api2/", Hosts.api2());
		assertEquals("http://localhost:8080/api/jsonrpc/?apikey=YOUR_API_KEY", new Hosts().qikEngine());
		assertEquals("localhost:8080/conversation/", Hosts.conversation());
		// TCP servers keep their own ports on the set host.
		assertEquals("localhost", Hosts.edge());
		assertArrayEquals(new String[] { "localhost" }, new Hosts(QikApp.context()).notification());
		assertArrayEquals(new String[] { "localhost", "localhost", "localhost" }, Hosts.m2m_hosts());
		assertEquals(11628, Hosts.m2m_ports()[0]);

		new StaticPreferences(QikApp.context()).switchMode(true);
		assertEquals("http://localhost:8080/api2/", Hosts.api2());
		assertEquals(1, Hosts.m2m_hosts().length);

		new StaticPreferences(QikApp.context()).setServerAddress(null);
		assertEquals("http://stage.videoshare.example/api2/", Hosts.api2());
	}
}

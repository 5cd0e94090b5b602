/*
 * Boots the app through AppLauncher and checks that the rulesDirectory call on the pu.vpn/vpn
 * channel answers with the path of an existing directory.
 */
package com.obtetro.gote;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void startsAndAnswersTheRulesDirectory() throws Exception {
    AppLauncher.Reply reply = new AppLauncher().boot().call("pu.vpn/vpn", "rulesDirectory", null);
    assertTrue(new File((String) reply.value).isDirectory());
  }
}

/*
 * Checks that TroubleshootingTips gives a fixed list of messages for each of the four pairings of
 * ProblemType and ProductType.
 */
package com.evreren.mobile_sdk.doctor_app

import com.evreren.mobile_sdk.doctor_app.model.TroubleshootingTips
import org.junit.Assert.assertEquals
import org.junit.Test

class TroubleshootingTipsTest {
    @Test
    fun givesTheTipsOfEachProblemAndProduct() {
        // Whole lists are compared, so the count and order of the tips both matter; BLOCK with
        // BOT_DEFENDER is the only pairing here with two tips.
        assertEquals(
            listOf("Make sure that you retrieve the SDK’s http headers and attach them to your URL requests"),
            TroubleshootingTips(ProblemType.BLOCK, ProductType.ACCOUNT_DEFENDER).messages
        )
        assertEquals(
            listOf("Make sure you are signed in with your user", "Try to navigate to some pages"),
            TroubleshootingTips(ProblemType.BLOCK, ProductType.BOT_DEFENDER).messages
        )
        assertEquals(
            listOf("Try to navigate to some pages until the captcha will be shown"),
            TroubleshootingTips(ProblemType.CAPTCHA, ProductType.ACCOUNT_DEFENDER).messages
        )
        assertEquals(
            listOf("Try to navigate to some pages"),
            TroubleshootingTips(ProblemType.CAPTCHA, ProductType.BOT_DEFENDER).messages
        )
    }
}

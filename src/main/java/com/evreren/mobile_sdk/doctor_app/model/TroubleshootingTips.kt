/*
 * Chooses a fixed list of troubleshooting tips for a problem type and product type, building it
 * once when the object is constructed.
 */
package com.evreren.mobile_sdk.doctor_app.model

import com.evreren.mobile_sdk.doctor_app.ProblemType
import com.evreren.mobile_sdk.doctor_app.ProductType

class TroubleshootingTips(
    type: ProblemType,
    productType: ProductType
) {
     /**
      * Both when expressions are used as values, so each must cover every constant of its enum,
      * and adding a ProblemType or ProductType constant needs a new branch here.
      */
     val messages: ArrayList<String> = when(type) {
         ProblemType.BLOCK -> {
             when(productType) {
                 ProductType.ACCOUNT_DEFENDER -> arrayListOf(
                     "Make sure that you retrieve the SDK’s http headers and attach them to your URL requests"
                 )
                 ProductType.BOT_DEFENDER -> arrayListOf(
                     "Make sure you are signed in with your user",
                     "Try to navigate to some pages"
                 )
             }
         }
         ProblemType.CAPTCHA -> {
             when(productType) {
                 ProductType.ACCOUNT_DEFENDER -> arrayListOf(
                     "Try to navigate to some pages until the captcha will be shown"
                 )
                 ProductType.BOT_DEFENDER -> arrayListOf(
                     "Try to navigate to some pages"
                 )
             }
         }
    }
}

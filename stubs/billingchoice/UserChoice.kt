// Replaces the billing library's user-choice details.
package billingchoice

import billingclient.ChoiceProduct
import org.json.JSONObject

class UserChoice(val json: JSONObject, val products: ArrayList<ChoiceProduct>)

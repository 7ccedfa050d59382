// Stand-in for the billing service's objects. It makes no purchase: only a test's own call creates one.
package billingclient

data class BillingResult(val responseCode: Int, val debugMessage: String)

data class ChoiceProduct(val productId: String, val offerToken: String?, val productType: String)

class Purchase(val originalJson: String, val signature: String)

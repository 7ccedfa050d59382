// Replaces the barcode scanner's delayed task that ends the scan timeout.
package tasks

import plugin.MobileScanner

class DelayedTask(val scanner: MobileScanner, val kind: Int) : Runnable {
    override fun run() { scanner.scannerTimeout = false }
}

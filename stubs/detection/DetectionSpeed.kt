// Replaces the barcode scanner's detection speeds.
package detection

enum class DetectionSpeed { NORMAL, UNRESTRICTED }

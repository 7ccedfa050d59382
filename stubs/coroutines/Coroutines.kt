// Replaces the coroutines package with the real kotlinx.coroutines Job.
package coroutines

typealias Job = kotlinx.coroutines.Job

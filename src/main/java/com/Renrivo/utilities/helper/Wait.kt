package com.renrivo.utilities.helper

object Wait {
	fun sleep(ms: Long) {
		try {
			Thread.sleep(ms)
		} catch (e: InterruptedException) {
			// Restores the interrupt flag; the sleep just ends early.
			Thread.currentThread().interrupt()
		}
	}
}

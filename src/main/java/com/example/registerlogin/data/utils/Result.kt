/*
 * Callers branch on Success or Error; Error is typed Nothing, so it fits every Result.
 */
package com.example.registerlogin.data.utils

/**
 * Outcome of a data operation: the data, or the exception that stopped it.
 */
sealed class Result<out T> {

    data class Success<out T>(val data: T) : Result<T>()

    data class Error(val exception: Exception) : Result<Nothing>()
}

/*
 * Coach-request endpoints as suspend extensions on ApiService; each one makes a single call
 * through its client and reads the response body into the declared return type.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Тренерские запросы: заявка тренера, её исправление, список заявок,
// подсказка по семье и одобрение заявки.

suspend fun ApiService.createCoachSignup(body: CoachSignupRequest): CoachSignupCreated =
    client.post("requests/coach") {
        setBody(body)
    }.body()

/**
 * Sends the same request shape as creation, but to the id-specific path, and gets the same result
 * type back.
 */
suspend fun ApiService.fixCoachSignup(id: String, body: CoachSignupRequest): CoachSignupCreated =
    client.post("requests/coach/$id") {
        setBody(body)
    }.body()

/**
 * Uses the same path as creation, but with GET instead of POST.
 */
suspend fun ApiService.coachRequests(): CoachRequestsResponse =
    client.get("requests/coach").body()

/** Пустые и пробельные значения в запрос не попадают. */
suspend fun ApiService.coachFamilyHint(
    phone: String?,
    childLastName: String?,
    parentName: String?,
): CoachFamilyHint = client.get("requests/family-hint") {
    // Each blank or null argument adds no parameter at all, so passing three nulls sends a bare
    // request.
    if (!phone.isNullOrBlank()) parameter("phone", phone)
    if (!childLastName.isNullOrBlank()) parameter("child_last_name", childLastName)
    if (!parentName.isNullOrBlank()) parameter("parent_name", parentName)
}.body()

/** Approve: POST /requests/{id}/approve. */
suspend fun ApiService.approveCoachRequest(
    id: String, body: CoachDecisionRequest,
): CoachApproveResult = client.post("requests/$id/approve") {
    setBody(body)
}.body()

/*
 * Declares an empty class with no members, state or behavior.
 */
package info.obvobex.startrackwebservices.http

class ApiPoiGroupsRepository

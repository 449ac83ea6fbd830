/*
 * Field-by-field converters between the API, database and domain user models. Each copies the same
 * eight values in the same constructor order, so a field added to one model must be threaded
 * through all three.
 */
package info.obvobex.startrackwebservices.app

import info.obvobex.apirepository.model.ApiUser
import info.obvobex.lib.jobs.models.User
import info.obvobex.startrackwebservices.db.UserEntity

fun List<UserEntity>.toUsersList(): List<User> {
    return this.map { it.toUser() }
}

fun UserEntity.toUser(): User {
    return User(id, name, username, email, pictureUrl, phone, mobile, groupIds)
}

fun ApiUser.toUserEntity(): UserEntity {
    return UserEntity(id, name, username, email, pictureUrl, phone, mobile, groupIds)
}

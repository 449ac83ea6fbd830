/*
 * Returns a user's group IDs, or null when the users repository or the user is absent.
 */
package info.obvobex.lib.jobs

internal suspend fun JobViewModel.loadUserGroupIds(userId: Long): List<Long>? {
    val usersRepository = this.usersRepository ?: return null
    val user = usersRepository.getUser(userId)
    return user?.groupIds
}

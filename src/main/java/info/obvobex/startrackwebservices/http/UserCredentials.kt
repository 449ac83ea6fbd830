package info.obvobex.startrackwebservices.http

/*
  UserCredentials - either a client/user/password login or a token pair
*/
sealed class UserCredentials

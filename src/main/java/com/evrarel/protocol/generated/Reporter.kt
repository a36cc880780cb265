package com.evrarel.protocol.generated

/** The envelope's reporter is the user record (id, email, display name). */
typealias Reporter = User

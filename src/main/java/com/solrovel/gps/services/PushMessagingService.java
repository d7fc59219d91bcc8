package com.solrovel.gps.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class PushMessagingService extends FirebaseMessagingService {
}

#!/usr/bin/env bash
# Regenerates the flat AAR dependency list for build/libs/pom.xml (paste the output between the GENERATED comment and the test deps).
cd "$(dirname "$0")/.."
PINS=""; for a in lifecycle-common lifecycle-common-jvm lifecycle-runtime lifecycle-runtime-android lifecycle-runtime-ktx lifecycle-runtime-ktx-android \
  lifecycle-runtime-compose lifecycle-runtime-compose-android lifecycle-viewmodel lifecycle-viewmodel-android lifecycle-viewmodel-ktx \
  lifecycle-viewmodel-savedstate lifecycle-livedata lifecycle-livedata-core lifecycle-livedata-core-ktx lifecycle-process lifecycle-service; do
  PINS="$PINS -pin androidx.lifecycle:$a:2.8.7"; done   # Gradle aligns lifecycle via module-metadata constraints; POMs do not
exec java build/FlattenAars.java $PINS \
  androidx.appcompat:appcompat:1.3.1 com.google.android.material:material:1.4.0 androidx.constraintlayout:constraintlayout:2.0.4 \
  androidx.room:room-runtime:2.6.1 androidx.room:room-ktx:2.6.1 androidx.work:work-runtime-ktx:2.9.1 \
  androidx.compose.material:material:1.7.6 androidx.compose.material:material-icons-core:1.7.6 androidx.constraintlayout:constraintlayout-compose:1.1.1 androidx.activity:activity-compose:1.9.3 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.7.3 \
  com.squareup.picasso:picasso:2.8 jp.wasabeef:picasso-transformations:2.4.0 com.airbnb.android:lottie:4.2.2 \
  com.google.android.flexbox:flexbox:3.0.0 com.journeyapps:zxing-android-embedded:4.3.0 com.github.gcacace:signature-pad:1.3.1 \
  de.hdodenhof:circleimageview:3.1.0 io.michaelrocks:libphonenumber-android:8.13.35 se.emilsjolander:stickylistheaders:2.7.0 \
  com.jakewharton.timber:timber:4.7.1 com.bugsnag:bugsnag-android:5.0.0 com.google.firebase:firebase-analytics:21.3.0 \
  com.google.android.gms:play-services-location:21.0.1 \
  com.google.maps.android:android-maps-utils:2.3.0
# then drop from the output: bugsnag-plugin-android-ndk (native code only), okhttp (build/app pins 3.14.9) and
# play-services-maps (android-maps-utils pulls it in; the app runs on the plain stand-in in stubs/java/com/google/android/gms/maps)

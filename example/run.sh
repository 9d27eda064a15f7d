#!/bin/sh
JAVA_HOME=/opt/old-java
exec "$JAVA_HOME/bin/java" -jar app.jar

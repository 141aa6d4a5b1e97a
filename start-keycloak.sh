#!/bin/bash
# Builds the plug-in, unpacks Keycloak under target/ (once), puts the jar into its providers/ folder
# and starts Keycloak in dev mode on http://localhost:8080.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:unpack@keycloak
KEYCLOAK_HOME=$(ls -d target/keycloak-*/)
cp target/realm-role-importer-*.jar "$KEYCLOAK_HOME/providers/"
export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}
export KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
exec "$KEYCLOAK_HOME/bin/kc.sh" start-dev --http-port=8080

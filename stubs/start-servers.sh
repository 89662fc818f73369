#!/bin/sh
# Starts the local stand-in servers on loopback (this machine only). Idempotent: a server that already
# answers is left alone. Returns when every server answers. Needs root (ejabberd runs as its own user).
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
# one start at a time on this machine (test runs may call it at once)
exec 9>/tmp/nuway-start-servers.lock
flock 9

# ---------------------------------------------------------------------------------------------------
# XMPP chat server: Debian's ejabberd (apt-get install ejabberd), domain of.vendor.example, port 5222,
# MUC at conference.of.vendor.example, user search at search.of.vendor.example.
# Config: stubs/xmpp/ejabberd.yml; data, certificate and logs: /tmp/app-xmpp.
# Stop it with: ejabberdctl --config-dir stubs/xmpp --ctl-config stubs/xmpp/ejabberdctl.cfg \
#   --config stubs/xmpp/ejabberd.yml --spool /tmp/app-xmpp --logs /tmp/app-xmpp stop
# ---------------------------------------------------------------------------------------------------
XMPP_SPOOL=/tmp/app-xmpp
ejctl() {
    ejabberdctl --config-dir "$STUBS/xmpp" --ctl-config "$STUBS/xmpp/ejabberdctl.cfg" \
        --config "$STUBS/xmpp/ejabberd.yml" --spool "$XMPP_SPOOL" --logs "$XMPP_SPOOL" "$@"
}
if ! ejctl status >/dev/null 2>&1; then
    mkdir -p "$XMPP_SPOOL"
    # the app server's self-signed certificate (SAN of.vendor.example) and its key, as one PEM
    cp "$STUBS/server/server.pem" "$XMPP_SPOOL/server.pem"
    chown -R ejabberd:ejabberd "$XMPP_SPOOL"
    chmod 700 "$XMPP_SPOOL"
    ejctl start 9>&-
    ejctl started
fi
# The service-provider group that enquiries are posted to (MyEnquiryRequest): open to every user.
if ejctl create_room 180068929 conference.of.vendor.example of.vendor.example >/dev/null 2>&1; then
    ejctl change_room_option 180068929 conference.of.vendor.example members_only false
fi
echo "XMPP server up: of.vendor.example on 127.0.0.1:5222"

# ---------------------------------------------------------------------------------------------------
# App servlet backend stand-in: stubs/server/appserver.py (Python 3 standard library), HTTPS on
# 127.0.0.1:8091 with stubs/server/server.pem; data (SQLite, attachments) and log in $APP_SERVER_DATA
# (default /tmp/nuway-appserver, log appserver.log). Stop it with: kill "$(cat /tmp/nuway-appserver/appserver.pid)"
# ---------------------------------------------------------------------------------------------------
APP_SERVER_DATA=${APP_SERVER_DATA:-/tmp/nuway-appserver}
app_server_answers() {
    curl -s -f -o /dev/null --max-time 5 --cacert "$STUBS/server/server.pem" \
        --resolve vendor.example:8091:127.0.0.1 -X POST -H "clkey: YOUR_CLIENT_KEY" \
        https://vendor.example:8091/MyServletsForAndroidApps/GetOperatorInfoVersion
}
if ! app_server_answers; then
    mkdir -p "$APP_SERVER_DATA"
    nohup python3 "$STUBS/server/appserver.py" "$APP_SERVER_DATA" >>"$APP_SERVER_DATA/appserver.log" 2>&1 </dev/null 9>&- &
    echo $! >"$APP_SERVER_DATA/appserver.pid"
    tries=0
    until app_server_answers; do
        tries=$((tries + 1))
        if [ "$tries" -ge 30 ] || ! kill -0 "$(cat "$APP_SERVER_DATA/appserver.pid")" 2>/dev/null; then
            echo "App server did not start; see $APP_SERVER_DATA/appserver.log" >&2
            exit 1
        fi
        sleep 1
    done
fi
# The app's own fixed accounts that its code names: feedback (SendSuggestion.FEEDBACK_RECEIVER), repairs
# support (Services), and the pharmacy orders' cancel and lock receivers (InterfaceHelper, OfferDetails).
# Chat account and directory entry, made through the app server as registration makes every user; the
# password is "pw" + the name.
for account in "5550100000:NuWay Feedback" "9990000001:NuWay Support" "1800742762:NuWay Orders" \
        "1800000000:NuWay Stores"; do
    user=${account%%:*}
    if [ "$(curl -s --max-time 10 -X POST -d "{\"user\":\"$user\",\"host\":\"of.vendor.example\"}" \
            http://127.0.0.1:5281/api/check_account)" != 0 ]; then
        curl -s -f -o /dev/null --max-time 60 --cacert "$STUBS/server/server.pem" \
            --resolve vendor.example:8091:127.0.0.1 -X POST -H "clkey: YOUR_CLIENT_KEY" -H "username: $user" \
            -H "newuser: true" -H "dtlchg: true" https://vendor.example:8091/MyServletsForAndroidApps/UpdateUserProfile \
            --data "{\"userName\":\"$user\",\"memberName\":\"${account#*:}\",\"password\":\"pw$user\",\"phoneNumber\":\"91-$user\"}"
    fi
done
echo "App server up: https://127.0.0.1:8091/MyServletsForAndroidApps/ (data $APP_SERVER_DATA)"

#!/usr/bin/env bash
# Serves on 127.0.0.1 the schema history the 003_cs toolsuite tests read, each store made once:
#   SVN over http (apache2 + mod_dav_svn): http://127.0.0.1/svn/evolution/schema.sql, revisions 1..3
#   CVS pserver (cvs on 127.0.0.1:2401):   :pserver:anonymous:A@127.0.0.1:/srv/cvs, module
#                                          evolution/schema.sql, revisions 1.1..1.3
# Each revision holds schema-<n>.sql of this folder. Run as root.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT

# --- Subversion over http
if [ ! -d /srv/svn/evolution ]; then
  mkdir -p /srv/svn
  svnadmin create /srv/svn/evolution
  svn -q checkout file:///srv/svn/evolution "$work/svn"
  for n in 1 2 3; do
    cp "$here/schema-$n.sql" "$work/svn/schema.sql"
    [ $n = 1 ] && svn -q add "$work/svn/schema.sql"
    svn -q commit -m "schema revision $n" "$work/svn"
    echo "2008-0$n-01T12:00:00.000000Z" > "$work/date"
    svnadmin setrevprop /srv/svn/evolution -r $n svn:date "$work/date"
  done
  chown -R www-data:www-data /srv/svn/evolution
fi
cat > /etc/apache2/conf-available/evolution-svn.conf <<'CONF'
<Location /svn>
  DAV svn
  SVNParentPath /srv/svn
</Location>
CONF
a2enmod -q dav_svn >/dev/null
a2enconf -q evolution-svn >/dev/null
if pgrep -x apache2 >/dev/null; then apache2ctl graceful; else apache2ctl start; fi

# --- CVS pserver
if [ ! -d /srv/cvs/evolution ]; then
  mkdir -p /srv/cvs/evolution
  cvs -Q -d /srv/cvs init
  echo "anonymous::nobody" > /srv/cvs/CVSROOT/passwd
  (cd "$work" && cvs -Q -d /srv/cvs checkout evolution)
  for n in 1 2 3; do
    cp "$here/schema-$n.sql" "$work/evolution/schema.sql"
    [ $n = 1 ] && (cd "$work/evolution" && cvs -Q add schema.sql)
    (cd "$work/evolution" && cvs -Q commit -m "schema revision $n" schema.sql)
    sleep 1
  done
  chmod -R a+rwX /srv/cvs
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/2401) 2>/dev/null; then
  setsid socat TCP-LISTEN:2401,bind=127.0.0.1,reuseaddr,fork \
    EXEC:"/usr/bin/cvs -f --allow-root=/srv/cvs pserver" </dev/null >/dev/null 2>&1 &
  for i in 1 2 3 4 5 6 7 8 9 10; do (exec 3<>/dev/tcp/127.0.0.1/2401) 2>/dev/null && break; sleep 0.5; done
fi

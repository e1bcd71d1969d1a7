#!/usr/bin/env python3
"""Compute a flat, Gradle-like (highest version wins) closure of Android (AAR/KMP) dependencies
from their POMs, fetching POMs and version lists with mvn. Prints <dependency> XML.
usage: closure.py REPO roots-main.txt [roots-test.txt]   (lines: group:artifact:version)"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
REPO = sys.argv[1]
NS = '{http://maven.apache.org/POM/4.0.0}'
WORK = os.environ.get('CLOSURE_WORKDIR', '/tmp/closure-probe')
os.makedirs(WORK, exist_ok=True)

AARS = set()
def traverse_group(g, a=None):  # androidx (Gradle-made POMs) and any AAR get flattened
    return g.startswith('androidx.') or g.startswith('com.google.android.') or (g, a) in AARS

def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            m = re.match(r'(alpha|beta|rc|dev)(\d*)$', p)
            if m: out.append((0, {'dev':0,'alpha':1,'beta':2,'rc':3}[m.group(1)], m.group(2) or '0'))
            else: out.append((1, 0, p))
    return out
def stable(v): return not re.search(r'(alpha|beta|rc|dev)', v)

def mvn(deps):
    x = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>' for g,a,v in deps)
    open(f'{WORK}/pom.xml','w').write(f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>p</groupId><artifactId>p</artifactId><version>1</version><dependencies>{x}</dependencies></project>')
    r = subprocess.run(['mvn','-q','-B','-fae',f'-Dmaven.repo.local={REPO}','dependency:resolve'],cwd=WORK,capture_output=True,text=True)
    if r.returncode: sys.stderr.write('mvn problems:\n' + '\n'.join(l for l in r.stdout.splitlines() if 'ERROR' in l)[:3000] + '\n')

def path(g,a): return os.path.join(REPO, *g.split('.'), a)
versions_cache = {}
def versions(g,a):
    if (g,a) not in versions_cache:
        f = os.path.join(path(g,a), 'maven-metadata-central.xml')
        vs = re.findall(r'<version>([^<]+)</version>', open(f).read()) if os.path.exists(f) else []
        versions_cache[(g,a)] = [v for v in vs if v]
    return versions_cache[(g,a)]

def pom(g,a,v):
    f = os.path.join(path(g,a), v, f'{a}-{v}.pom')
    if not os.path.exists(f): return None
    root = ET.parse(f).getroot()
    pk = root.findtext(f'{NS}packaging') or 'jar'
    props = {'project.version': v, 'version': v, 'project.groupId': g, 'pom.version': v}
    for pr in root.findall(f'{NS}properties/*'): props[pr.tag.replace(NS,'')] = (pr.text or '').strip()
    def interp(t): return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), t or '')
    cons = []
    for d in root.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        cv = interp(d.findtext(f'{NS}version')).strip('[]() ').split(',')[0]
        if cv: cons.append((d.findtext(f'{NS}groupId'), d.findtext(f'{NS}artifactId'), cv))
    deps = []
    for d in root.findall(f'{NS}dependencies/{NS}dependency'):
        sc = d.findtext(f'{NS}scope') or 'compile'
        if sc not in ('compile','runtime') or (d.findtext(f'{NS}optional') or '') == 'true': continue
        dv = interp(d.findtext(f'{NS}version')).strip('[]() ').split(',')[0]
        deps.append((interp(d.findtext(f'{NS}groupId')), d.findtext(f'{NS}artifactId'), dv))
    return pk, deps, cons

def closure(roots):
    req = {}      # (g,a) -> max requested version
    for g,a,v in roots: req[(g,a)] = v
    chosen = {}
    for it in range(30):
        # versions lists for all known modules
        need = [(g,a) for (g,a) in req if (g,a) not in versions_cache and traverse_group(g,a)]
        if need: mvn([(g,a,'[0,)') for g,a in need])
        # choose available version >= requested
        newchosen = {}
        for (g,a),v in req.items():
            if not traverse_group(g,a): newchosen[(g,a)] = v; continue
            vs = versions(g,a)
            cands = [x for x in vs if vkey(x) >= vkey(v) and (stable(x) or not stable(v) or x == v)]
            if v in vs: c = v
            elif cands: c = min(cands, key=vkey)
            else: c = v; sys.stderr.write(f'WARN no listed version >= {v} for {g}:{a} (listed: {vs[-6:]})\n')
            newchosen[(g,a)] = c
        missing = [(g,a,v) for (g,a),v in newchosen.items() if pom(g,a,v) is None and '$' not in v]
        if missing: mvn(missing)
        # recompute requests by walking from roots with chosen versions
        newreq = {}
        def want(g,a,v):
            if (g,a) not in newreq or vkey(v) > vkey(newreq[(g,a)]): newreq[(g,a)] = v
        for g,a,v in roots: want(g,a,v)
        cons = {}
        seen = set(); stack = [(g,a) for g,a,_ in roots]
        while stack:
            g,a = stack.pop()
            if (g,a) in seen: continue
            seen.add((g,a))
            v = newchosen.get((g,a)) or newreq[(g,a)]
            if not traverse_group(g, a):
                p = pom(g,a,v)
                if p is None or p[0] != 'aar': continue
                AARS.add((g,a))
            p = pom(g,a,v)
            if p is None: continue
            for cg,ca_,cv in p[2]:
                if (cg,ca_) not in cons or vkey(cv) > vkey(cons[(cg,ca_)]): cons[(cg,ca_)] = cv
            for dg,da,dv in p[1]:
                if dg.startswith('org.jetbrains.kotlin') and da.endswith('-common'): continue
                want(dg,da,dv); stack.append((dg,da))
        newreq = {k:v for k,v in newreq.items() if k in seen}
        for k,cv in cons.items():
            if k in newreq and vkey(cv) > vkey(newreq[k]): newreq[k] = cv
        if newreq == req and newchosen == chosen: break
        req, chosen = newreq, newchosen
    return chosen

def entries(chosen):
    out = {}
    for (g,a),v in sorted(chosen.items()):
        if g in ('org.jetbrains.kotlin', 'org.jetbrains.kotlinx') and (a.startswith('kotlin-stdlib') or a.startswith('kotlinx-coroutines')): continue
        if not traverse_group(g,a): out[(g,a)] = (v, None); continue
        p = pom(g,a,v)
        if p is None: out[(g,a)] = (v, 'MISSING'); continue
        pk, deps = p[0], p[1]
        if pk == 'pom': continue
        # KMP root: depends on its own -android/-jvm variant -> leave out, keep the variant
        if any(dg == g and da in (a+'-android', a+'-jvm', a+'-desktop') for dg,da,_ in deps): continue
        out[(g,a)] = (v, 'aar' if pk == 'aar' else 'jar')
    return out

main = [tuple(l.strip().split(':')) for l in open(sys.argv[2]) if l.strip() and not l.startswith('#')]
test = [tuple(l.strip().split(':')) for l in open(sys.argv[3]) if l.strip() and not l.startswith('#')] if len(sys.argv) > 3 else []
cm = entries(closure(main))
ca = entries(closure(main + test)) if test else cm
for (g,a),(v,t) in sorted(ca.items()):
    scope = '' if (g,a) in cm else '<scope>test</scope>'
    if (g,a) in cm and cm[(g,a)][0] != v: sys.stderr.write(f'NOTE {g}:{a} main {cm[(g,a)][0]} -> with tests {v}\n')
    if t is None:
        print(f'    <!-- maven-resolved --><dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{scope}</dependency>')
    else:
        ty = '<type>aar</type>' if t == 'aar' else ('<!--MISSING-->' if t == 'MISSING' else '')
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ty}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')

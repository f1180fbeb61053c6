#!/usr/bin/env python3
"""Writes plain layouts (src/main/res/layout/NAME.xml) for the layouts that the code names and that
do not exist yet: each holds just the views the code looks up (findViewById, list-row holders,
kotlinx.android.synthetic properties), with the ids and view types the code uses.
Usage, from the project root: python3 tools/genlayout.py [layout names to write again]"""
import os, re, sys, collections

SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java')
RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'layout')
only = set(sys.argv[1:])  # layout names to (re)write; empty = all missing

ANDROID_WIDGETS = {'TextView', 'LinearLayout', 'ImageView', 'EditText', 'Button', 'RelativeLayout', 'View',
                   'FrameLayout', 'RadioButton', 'RadioGroup', 'Switch', 'ListView', 'CheckBox', 'ScrollView',
                   'ProgressBar', 'ImageButton', 'HorizontalScrollView', 'GridView', 'SeekBar', 'Spinner',
                   'TableLayout', 'WebView', 'ViewGroup'}
KNOWN = {
    'RecyclerView': 'androidx.recyclerview.widget.RecyclerView',
    'SmartRefreshLayout': 'com.scwang.smart.refresh.layout.SmartRefreshLayout',
    'DslTabLayout': 'com.angcyo.tablayout.DslTabLayout',
    'WaterMarkView': 'com.bradavia.bbl.utils.view.WaterMarkView',
    'RoundedImageView': 'com.makeramen.roundedimageview.RoundedImageView',
    'MyWebView': 'com.bradavia.bbl.utils.view.MyWebView',
    'MyMapView': 'com.bradavia.bbl.utils.view.MyMapView',
    'LoginButton': 'com.bradavia.bbl.utils.view.LoginButton',
    'SquareLayout': 'com.bradavia.bbl.utils.view.SquareLayout',
    'AttachButton': 'com.bradavia.bbl.utils.view.AttachButton',
    'ViewPager': 'androidx.viewpager.widget.ViewPager',
    'StickyHeaderLayout': 'com.donkingliang.groupedadapter.widget.StickyHeaderLayout',
    'XBanner': 'com.stx.xhb.androidx.XBanner',
    'NestedScrollView': 'androidx.core.widget.NestedScrollView',
    'CardView': 'androidx.cardview.widget.CardView',
    'TagFlowLayout': 'com.zhy.view.flowlayout.TagFlowLayout',
    'RemoteView': None,
}
PREFIX = [('tv', 'TextView'), ('iv', 'ImageView'), ('img', 'ImageView'), ('et', 'EditText'), ('ll', 'LinearLayout'),
          ('rl', 'RelativeLayout'), ('rcv', 'RecyclerView'), ('rv', 'RecyclerView'), ('recycler', 'RecyclerView'),
          ('btn', 'Button'), ('bt', 'Button'), ('fl', 'FrameLayout'), ('cb', 'CheckBox'), ('riv', 'RoundedImageView'),
          ('v', 'View'), ('line', 'View'), ('wv', 'MyWebView'), ('webview', 'MyWebView'), ('vp', 'ViewPager'),
          ('st', 'Switch'), ('rb', 'RadioButton'), ('rg', 'RadioGroup'), ('tab', 'DslTabLayout'), ('wmv', 'WaterMarkView'),
          ('xb', 'XBanner'), ('refreshLayout', 'SmartRefreshLayout'), ('refresh', 'SmartRefreshLayout'),
          ('srl', 'SmartRefreshLayout'), ('sv', 'NestedScrollView'), ('lv', 'ListView'), ('sticky', 'StickyHeaderLayout'),
          ('pb', 'ProgressBar'), ('cv', 'CardView')]


def guess(name):
    low = name
    for p, t in PREFIX:
        if len(p) >= 4 and low.lower().startswith(p.lower()):
            return t
        if low == p or low.startswith(p + '_') or (low.startswith(p) and len(low) > len(p) and low[len(p)].isupper()):
            return t
    return None


STOP = {'it', 'this', 'super', 'context', 'activity', 'window', 'intent', 'resources', 'view', 'parent', 'adapter',
        'layoutManager', 'text', 'presenter', 'rootView', 'hostActivity', 'requireActivity', 'theme', 'application',
        'supportFragmentManager', 'childFragmentManager', 'fragmentManager', 'arguments', 'layoutInflater', 'data',
        'holder', 'helper', 'item', 'popupInfo', 'attachedView', 'handler', 'settings', 'e', 'ex', 'json', 'list', 'map',
        'params', 'bundle', 'dialog', 'popup', 'result', 'response', 'baseBean', 'goods', 'sb', 'array', 'obj', 'str',
        'class', 'false', 'true', 'null', 'object', 'android', 'androidx', 'java', 'javax', 'kotlin', 'kotlinx', 'org', 'io',
        'com', 'okhttp3', 'retrofit2', 'currentFocus', 'contentResolver', 'mActivity', 'entry', 'u3'} | set(os.listdir(SRC))
declared_all = set()
for _root, _, _files in os.walk(SRC):
    for _f in _files:
        if _f.endswith('.kt') or _f.endswith('.java'):
            _s = open(os.path.join(_root, _f), encoding='utf-8').read()
            declared_all.update(re.findall(r'\b(?:val|var|fun)\s+(?:<[^>]*>\s*)?(?:\w+\.)?(\w+)', _s))
            declared_all.update(re.findall(r'(?:class|object|interface)\s+(\w+)', _s))
def strip_code(src):
    src = re.sub(r'/\*.*?\*/', ' ', src, flags=re.S)
    src = re.sub(r'//[^\n]*', ' ', src)
    src = re.sub(r'"(?:\\.|[^"\\\n])*"', '""', src)
    return re.sub(r'^import .*$', '', src, flags=re.M)


all_ids = set()
for line in open(os.path.join(os.path.dirname(RES), 'values', 'ids.xml')):
    m = re.search(r'name="(\w+)"', line)
    if m: all_ids.add(m.group(1))

layout_ids = collections.defaultdict(dict)      # layout -> id -> type (None unknown)
explicit = collections.defaultdict(set)          # (layout,id) typed explicitly
includes = collections.defaultdict(set)
texts = collections.defaultdict(dict)
item_layouts_of = {}
refs = set()
clickable = set()


def add(layout, vid, typ, exp):
    d = layout_ids[layout]
    if exp:
        if (layout, vid) in explicit and d.get(vid) and d[vid] != typ:
            # two explicit types: keep the more specific (a widget beats View)
            if typ == 'View': return
        d[vid] = typ
        explicit[(layout, vid)] = True
    else:
        if vid not in d or (d[vid] is None and typ):
            d[vid] = typ


for root, _, files in os.walk(SRC):
    for f in files:
        if not (f.endswith('.kt') or f.endswith('.java')): continue
        p = os.path.join(root, f)
        s = open(p, encoding='utf-8').read()
        imports = dict((m.group(2), m.group(1) + m.group(2)) for m in re.finditer(r'^import ([\w.]+\.)(\w+);?\s*$', s, re.M))
        synth = re.findall(r'kotlinx\.android\.synthetic\.main\.([A-Za-z0-9_]+)\.\*', s)
        synth_view = re.findall(r'kotlinx\.android\.synthetic\.main\.([A-Za-z0-9_]+)\.view\.\*', s)
        lays = sorted(set(re.findall(r'R\.layout\.([A-Za-z0-9_]+)', s)) | set(synth) | set(synth_view))
        refs.update(lays)
        if not lays: continue
        for m in re.finditer(r'(?:R\.id\.|ViewIds\.)?(\w+)\)?\s*[!?]*\.setOnClickListener', s):
            clickable.add(m.group(1))
        items = [l for l in lays if l.startswith('item_')]
        AUX = ('layout_empty', 'layout_loading')
        mains = [l for l in lays if not l.startswith('item_') and l not in AUX]
        # main layouts include the other synthetic-imported non-item layouts
        synth_main = [l for l in synth if not l.startswith('item_')]
        primary = [l for l in mains if l not in ('layout_empty', 'layout_loading')] or mains
        for pm in primary:
            for o in synth_main:
                if o != pm and o in ('layout_empty', 'layout_loading') and pm not in ('layout_empty', 'layout_loading'):
                    includes[pm].add(o)

        def typ_of(t):
            t = t.split('.')[-1].rstrip('?')
            return t

        # holder/helper look-ups -> item layouts
        item_ids = set()
        for m in re.finditer(r'\b(?:holder|helper|viewHolder|baseViewHolder|h)\s*[!?]*\.\s*(\w+)(?:<([\w.]+)>)?\(\s*(?:R\.id\.|ViewIds\.)(\w+)', s):
            meth, t, vid = m.groups()
            after = s[m.end():m.end() + 60]
            cast = re.match(r'[^)]*\)\s*as\s+([\w.]+)', after)
            typ = typ_of(t) if t else (typ_of(cast.group(1)) if cast else None)
            if not typ:
                if meth in ('setText', 'd', 'setTextColor'): typ = None
                elif meth in ('setImageResource', 'setImage'): typ = 'ImageView'
            item_ids.add(vid)
            for l in (items or mains):
                add(l, vid, typ or guess(vid), bool(t or cast))
        # findViewById -> main layouts (or items when the file has no main layout)
        for m in re.finditer(r'findViewById(?:<([\w.]+)>)?\(\s*(?:R\.id\.|ViewIds\.)(\w+)\)', s):
            t, vid = m.groups()
            after = s[m.end():m.end() + 40]
            cast = re.match(r'\s*as\s+([\w.]+)', after)
            typ = typ_of(t) if t and t != 'T' else (typ_of(cast.group(1)) if cast else None)
            for l in (mains or items):
                add(l, vid, typ or guess(vid), bool(typ))
        # other R.id / ViewIds mentions (click ids, member imports)
        for m in re.finditer(r'(?:R\.id\.|ViewIds\.)(\w+)', s):
            vid = m.group(1)
            if vid in item_ids and items: continue
            for l in (mains or items):
                if vid not in layout_ids[l]:
                    add(l, vid, guess(vid), False)
        for m in re.finditer(r'^import com\.bradavia\.bbl\.R\.id\.(\w+)', s, re.M):
            for l in (mains or items):
                add(l, m.group(1), guess(m.group(1)), False)
        # synthetic: bare identifiers that are ids
        if synth:
            body = strip_code(s)
            declared = set(re.findall(r'\b(?:val|var|fun|class|object|interface)\s+(\w+)', body)) | set(re.findall(r'[(,]\s*(\w+)\s*:', body)) | set(x.strip().split(':')[0].strip() for grp in re.findall(r'\{\s*([\w\s,:<>?_]+?)\s*->', body) for x in grp.split(','))
            cands = set(re.findall(r'(?<![\w.])([a-z][A-Za-z0-9_]*)\s*(?=\.|\?\.|!!)', body)) | set(re.findall(r'[(,]\s*([a-z][A-Za-z0-9_]*)\s*(?=[),])', body))
            extra = {c for c in cands - declared if (('_' in c or guess(c)) or c not in declared_all) and c not in STOP and len(c) > 1}
            for vid in (set(re.findall(r'(?<![\w.])([a-zA-Z_]\w*)\s*(?=\.|\?\.|!!)', body)) & all_ids) | extra:
                target = synth[0] if len(synth) == 1 else [l for l in synth if l not in ('layout_empty', 'layout_loading')][0] if [l for l in synth if l not in ('layout_empty', 'layout_loading')] else synth[0]
                # ids that the include layouts hold stay there
                placed = False
                for inc in ('layout_empty', 'layout_loading'):
                    if inc in synth and vid in ('tv_notData', 'iv_notData', 'layout_empty', 'layout_loading', 'tv_loading', 'll_loading', 'iv_loading', 'pb_loading'):
                        add(inc, vid, guess(vid), False); placed = True; break
                if not placed:
                    add(target, vid, guess(vid), False)
        for vl in synth_view:
            body = strip_code(s)
            declared = set(re.findall(r'\b(?:val|var|fun|class|object|interface)\s+(\w+)', body)) | set(re.findall(r'[(,]\s*(\w+)\s*:', body)) | set(x.strip().split(':')[0].strip() for grp in re.findall(r'\{\s*([\w\s,:<>?_]+?)\s*->', body) for x in grp.split(','))
            bare = set(re.findall(r'(?<![\w.])([a-z][A-Za-z0-9_]*)\s*(?=\.|\?\.|!!)', body)) - declared
            bare = {c for c in bare if (('_' in c or guess(c)) or c not in declared_all) and c not in STOP and len(c) > 1}
            if vl in ('layout_empty', 'layout_loading'): bare = set()
            for vid in (set(re.findall(r'(?<!R\.id)(?<!ViewIds)\.(\w+)\b', body)) & all_ids) | bare:
                add(vl, vid, guess(vid), False)
        # usage-based type hints inside this file
        for l in lays:
            for vid, t in list(layout_ids[l].items()):
                if t: continue
                if re.search(r'\b%s\s*[!?]*\.\s*(adapter|layoutManager)\b' % vid, s): layout_ids[l][vid] = 'RecyclerView'
                elif re.search(r'\b%s\s*[!?]*\.\s*(addView|removeAllViews)\b' % vid, s): layout_ids[l][vid] = 'LinearLayout'
                elif re.search(r'\b%s\s*[!?]*\.\s*(setImageResource|setImageBitmap)\b' % vid, s): layout_ids[l][vid] = 'ImageView'
        for name, fq in imports.items():
            if name in KNOWN and KNOWN[name] is None: continue
            if name not in KNOWN and name not in ANDROID_WIDGETS and re.match(r'(com\.bradavia|com\.makeramen|com\.scwang|com\.angcyo|androidx\.(recyclerview|viewpager|cardview|core\.widget)|com\.stx|com\.donkingliang|com\.zhy)', fq):
                KNOWN.setdefault(name, fq)


def xml_class(t):
    if t in ANDROID_WIDGETS: return t
    return KNOWN.get(t) or 'TextView'


def view_xml(vid, t, indent='    '):
    cls = xml_class(t or 'TextView')
    w = 'match_parent' if cls.endswith(('RecyclerView', 'ViewPager', 'SmartRefreshLayout', 'DslTabLayout', 'MyWebView',
                                        'MapView', 'WaterMarkView', 'XBanner', 'ListView', 'StickyHeaderLayout')) or cls == 'View' else 'wrap_content'
    h = 'wrap_content'
    extra = ''
    if cls in ('View',): h = '1dp'; extra = '\n%s    android:background="@color/gray_ee"' % indent
    if cls.endswith('MyWebView') or cls.endswith('MapView'): h = '300dp'
    if cls.endswith('XBanner'): h = '200dp'
    if cls.endswith('ViewPager'): h = '300dp'
    if cls.endswith('WaterMarkView'): h = '40dp'
    if cls in ('Button', 'TextView', 'RadioButton', 'CheckBox', 'Switch') or cls.endswith('LoginButton'):
        word = re.sub(r'^(btn|bt|tv|rb|cb|st)_?', '', vid)
        if cls == 'Button' or cls.endswith('LoginButton') or (cls == 'TextView' and vid in clickable):
            extra += '\n%s    android:text="%s"' % (indent, word or vid)
    if cls in ('ImageView', 'ImageButton') or cls.endswith('RoundedImageView'):
        extra += '\n%s    android:minWidth="24dp"\n%s    android:minHeight="24dp"' % (indent, indent)
    if cls == 'EditText':
        w = 'match_parent'
    return ('%s<%s\n%s    android:id="@+id/%s"\n%s    android:layout_width="%s"\n%s    android:layout_height="%s"%s />\n'
            % (indent, cls, indent, vid, indent, w, indent, h, extra))


os.makedirs(RES, exist_ok=True)
written = 0
for l in sorted(refs):
    path = os.path.join(RES, l + '.xml')
    if only and l not in only: continue
    if not only and os.path.exists(path): continue
    ids = layout_ids.get(l, {})
    if l in ('layout_empty', 'layout_loading'):
        ids = {'tv_notData': 'TextView'} if l == 'layout_empty' else {'tv_loading': 'TextView'}
    body = ''
    refresh = [v for v, t in ids.items() if xml_class(t).endswith('SmartRefreshLayout')]
    lists = [v for v, t in ids.items() if xml_class(t).endswith(('RecyclerView', 'ListView', 'MyWebView'))]
    nested = set()
    if refresh and lists: nested.add(lists[0])
    for vid in sorted(ids):
        t = ids[vid]
        if vid in nested: continue
        if vid in refresh:
            inner = lists[0] if lists else None
            body += '    <com.scwang.smart.refresh.layout.SmartRefreshLayout\n        android:id="@+id/%s"\n        android:layout_width="match_parent"\n        android:layout_height="wrap_content">\n' % vid
            if inner:
                body += view_xml(inner, ids[inner], '        ')
            else:
                body += '        <View\n            android:layout_width="match_parent"\n            android:layout_height="1dp" />\n'
            body += '    </com.scwang.smart.refresh.layout.SmartRefreshLayout>\n'
            continue
        if xml_class(t) in ('ScrollView',) or xml_class(t).endswith('NestedScrollView'):
            body += '    <%s\n        android:id="@+id/%s"\n        android:layout_width="match_parent"\n        android:layout_height="wrap_content">\n        <LinearLayout\n            android:layout_width="match_parent"\n            android:layout_height="wrap_content"\n            android:orientation="vertical" />\n    </%s>\n' % (xml_class(t), vid, xml_class(t))
            continue
        if xml_class(t) == 'RadioGroup':
            body += '    <RadioGroup\n        android:id="@+id/%s"\n        android:layout_width="wrap_content"\n        android:layout_height="wrap_content"\n        android:orientation="horizontal" />\n' % vid
            continue
        body += view_xml(vid, t)
    for inc in sorted(includes.get(l, ())):
        body += '    <include layout="@layout/%s" />\n' % inc
    root = 'LinearLayout'
    xml = ('<?xml version="1.0" encoding="utf-8"?>\n<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"\n'
           '    android:layout_width="match_parent"\n    android:layout_height="%s"\n    android:orientation="vertical">\n%s</LinearLayout>\n'
           % ('wrap_content' if l.startswith(('item_', 'popup_', 'layout_', 'dialog_')) else 'match_parent', body))
    open(path, 'w').write(xml)
    written += 1
print('written', written)

#!/usr/bin/env python3
"""Stand-in for the maker's DeepSeek proxy, the server behind DeepSeekProxyClient, which can't be
had here. It speaks the five paths the client calls, checks the Bearer token, and derives every
answer from the posted text with plain rules (dates, times, "N分" severities, keywords); no model
is involved.

    python3 stubs/deepseek_proxy.py --port 8765 --token demo-token

serves http://127.0.0.1:8765 (port 0 takes a free port; the first line printed names it).
"""
import argparse, json, re
from collections import Counter
from datetime import date, datetime, time, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from zoneinfo import ZoneInfo

DATE = re.compile(r'(?:(\d{4})[-年/.])?(\d{1,2})[-月/.](\d{1,2})[日号]?')
TIME = re.compile(r'(\d{1,2})[:：](\d{2})')
SEVERITY = re.compile(r'(\d+(?:\.\d+)?)\s*分')
END_WORDS = ('缓解', '好了', '结束', '消失', '不疼', '不痛')
INTERVENTION_WORDS = ('咖啡', '鼻喷', '喷鼻', '药', '吃', '进食', '饭', '睡', '运动', '冷敷', '热敷')
TRIGGER_WORDS = ('熬夜', '失眠', '睡眠不足', '屏幕', '手机', '电影', '空腹', '压力', '经期', '午睡')
SYMPTOMS = ('腹痛', '腰酸', '头痛', '乳房胀痛', '疲劳', '恶心', '情绪低落', '痘')
FLOWS = (('量多', 'HEAVY'), ('量少', 'LIGHT'), ('量中', 'MEDIUM'), ('中等', 'MEDIUM'), ('时多时少', 'MIXED'))


def dates_in(text, year):
    """Each date in the text as (date, year_given); a date without a year takes [year]."""
    found = []
    for m in DATE.finditer(text):
        y = int(m.group(1)) if m.group(1) else year
        try:
            found.append((date(y, int(m.group(2)), int(m.group(3))), m.group(1) is not None))
        except ValueError:
            pass
    return found


def severity_in(text):
    m = SEVERITY.search(text)
    return min(float(m.group(1)), 10.0) if m else None


def event_type(text):
    if any(w in text for w in END_WORDS):
        return 'EPISODE_ENDED'
    if any(w in text for w in INTERVENTION_WORDS):
        return 'INTERVENTION'
    if any(w in text for w in TRIGGER_WORDS):
        return 'TRIGGER'
    if severity_in(text) is not None or '痛' in text or '疼' in text:
        return 'PAIN_CHANGE'
    return 'NOTE'


def clean(text):
    return DATE.sub('', TIME.sub('', text)).strip(' ，,。.;；：:到至~-')


def segments(text):
    """Splits a text at its times: [(time or None, text of that part)]."""
    marks = list(TIME.finditer(text))
    if not marks:
        return [(None, text)]
    parts = [(None, text[:marks[0].start()])] if clean(text[:marks[0].start()]) else []
    for i, m in enumerate(marks):
        end = marks[i + 1].start() if i + 1 < len(marks) else len(text)
        parts.append((time(int(m.group(1)) % 24, int(m.group(2)) % 60), text[m.end():end]))
    return parts


def parse_diary(body):
    zone = ZoneInfo(body.get('timeZone') or 'Asia/Shanghai')
    year = datetime.now(zone).year
    entries = []
    for line in str(body['text']).splitlines():
        found = dates_in(line, year)
        if found:
            entries.append((found[0][0], line))
        elif entries and line.strip():
            entries[-1] = (entries[-1][0], entries[-1][1] + '\n' + line)
    if not entries:
        raise ValueError('没有找到带日期的发作记录')
    episodes = []
    for day, text in entries:
        events, ended = [], None
        for index, (at, part) in enumerate(segments(text)):
            when = datetime.combine(day, at or time(0, 0), zone)
            kind = 'EPISODE_STARTED' if index == 0 else event_type(part)
            if kind == 'EPISODE_ENDED':
                ended = when
            events.append({'occurredAt': when.isoformat(), 'type': kind, 'label': clean(part) or kind,
                           'severity': severity_in(part), 'note': part.strip()})
        severities = [e['severity'] for e in events if e['severity'] is not None]
        episodes.append({'startedAt': events[0]['occurredAt'], 'endedAt': ended.isoformat() if ended else None,
                         'maxSeverity': max(severities) if severities else None,
                         'note': clean(text.splitlines()[0]), 'events': events})
    return {'episodes': episodes}


def parse_timeline(body):
    now = datetime.fromisoformat(str(body['referenceNow']))
    events = []
    for line in str(body['text']).splitlines():
        if not clean(line):
            continue
        found = dates_in(line, now.year)
        day, certain = found[0] if found else (now.date(), False)
        for at, part in segments(line):
            events.append({'occurredAt': datetime.combine(day, at, now.tzinfo).isoformat() if at else None,
                           'type': event_type(part), 'label': clean(part) or clean(line),
                           'severity': severity_in(part), 'sourceText': line.strip(),
                           'uncertain': not certain or at is None})
    return {'events': events}


def parse_menstrual(body):
    reference = date.fromisoformat(str(body['referenceDate']))
    periods, uncertainties = [], []
    for line in re.split(r'[\n；;]', str(body['text'])):
        found = dates_in(line, reference.year)
        if not found:
            continue
        (start, year_given), end = found[0], (found[1][0] if len(found) > 1 else None)
        if end and not DATE.findall(line)[1][0]:
            end = end.replace(year=start.year)
        if not year_given:
            uncertainties.append('%s 未写年份，按%d年处理' % (DATE.search(line).group(0), reference.year))
        periods.append({'startedOn': start.isoformat(), 'endedOn': end.isoformat() if end else None,
                        'flow': next((f for w, f in FLOWS if w in line), 'UNKNOWN'),
                        'painSeverity': severity_in(line), 'symptoms': [s for s in SYMPTOMS if s in line],
                        'note': clean(line), 'uncertainDate': not year_given})
    return {'periods': periods, 'uncertainties': uncertainties}


def analyze_records(body):
    records = json.loads(body['records']) if isinstance(body['records'], str) else body['records']
    hours = sum((datetime.fromisoformat(r['endedAt']) - datetime.fromisoformat(r['startedAt'])).total_seconds() / 3600
                for r in records if r.get('endedAt'))
    severities = [float(r['maxSeverity']) for r in records if r.get('maxSeverity') is not None]
    labels = Counter(e['label'] for r in records for e in r.get('events', []) if e.get('label'))
    title = '周报' if body.get('mode') == 'week' else '月报'
    if not records:
        return {'report': '%s：这段时间没有发作记录。' % title}
    report = '%s：共 %d 次发作，总时长 %.1f 小时，平均强度 %.1f 分，最高 %g 分。' % (
        title, len(records), hours, sum(severities) / len(severities) if severities else 0, max(severities, default=0))
    if labels:
        report += '常见记录：' + '、'.join('%s×%d' % item for item in labels.most_common(3)) + '。'
    return {'report': report}


ROUTES = {'/api/ai/parse-diary': parse_diary, '/api/ai/parse-timeline': parse_timeline,
          '/api/ai/parse-menstrual': parse_menstrual, '/api/ai/analyze-records': analyze_records}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get('Authorization') == 'Bearer ' + self.server.token:
            return True
        self.answer(401, {'error': '访问令牌无效'})
        return False

    def do_GET(self):
        if not self.authorized():
            return
        if self.path == '/api/ai/health':
            self.answer(200, {'status': 'ok'})
        else:
            self.answer(404, {'error': '没有这个接口'})

    def do_POST(self):
        if not self.authorized():
            return
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, {'error': '没有这个接口'})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8'))
        except ValueError:
            return self.answer(400, {'error': '请求体不是有效的JSON'})
        try:
            result = route(body)
        except KeyError as error:
            return self.answer(400, {'error': '缺少字段 %s' % error})
        except (ValueError, TypeError) as error:
            return self.answer(400, {'error': str(error)})
        self.answer(200, result)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--token', required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.token = args.token
    print('listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()

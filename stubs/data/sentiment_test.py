# Stand-in (stubs/) for the sentiment script: scores each input line by the share of its words
# that stand in a small list of positive words, less the share that stand in a list of negative ones.
import sys

POSITIVE = {"gut", "bitte", "funktioniert", "schön", "heilig", "verständlich", "möglich", "natürliche"}
NEGATIVE = {"nicht", "keine", "kein", "schlecht", "falsch", "klein"}

for line in sys.stdin:
    words = [word.strip(".,;:!?\"()").lower() for word in line.split()]
    score = sum((word in POSITIVE) - (word in NEGATIVE) for word in words) / max(len(words), 1)
    print(round(score, 4), flush=True)
